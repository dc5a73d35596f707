package com.npaw.balancer.providers.p2p

import com.google.gson.JsonObject
import com.npaw.balancer.models.p2p.DataSourceId
import com.npaw.balancer.models.p2p.MediaPeerCommand
import com.npaw.balancer.stats.StatsCollector
import com.npaw.balancer.utils.extensions.Log.getBalancer
import com.npaw.shared.extensions.Log
import java.nio.ByteBuffer

/**
 * Sends cached segments to a peer as one SEGMENT_DATA message followed by binary chunks.
 */
open class SegmentUploader(private val statsCollector: StatsCollector) {

    /**
     * Data source id whose upload has been cancelled by the remote peer
     */
    private var uploadCancelFromID: DataSourceId? = null

    /**
     * Clearing the id lets later uploads with the same DataSourceId go through.
     */
    private fun reportUploadCancelled(discardedBytes: Long) {
        statsCollector.onP2pUploadDiscarded(discardedBytes)
        uploadCancelFromID = null
    }

    fun sendSegment(peer: PeerManager, size: Int, bytes: ByteArray, dataSpecKey: String, dataSourceId: DataSourceId) {
        // Check that we aren't trying to send data to a remote peer which cancelled segment request. This is just an edge case.
        if (dataSourceId == uploadCancelFromID) {
            Log.getBalancer().debug("P2P: Not sending segment because it's cancelled by remote peer $dataSourceId / $uploadCancelFromID")
            reportUploadCancelled(0)
            return
        }

        // It's cached, send to peer
        // Communicate to the peer that we are going to start feeding data
        val maxDataSize = PeersManager.WEBRTC_MAX_MESSAGE_SIZE // 4 bytes less than 64k to leave room for the prefix

        // Send segment metadata on data channel
        val metadata = JsonObject()
        val totalBytes = size.toLong()
        // Counts full chunks only. For example, size 150000 gives splits 2 (131064 bytes) and a
        // last chunk of 18936. Each chunk plus its 4-byte prefix is at most 65536 bytes.
        val splits = size / maxDataSize
        metadata.addProperty("command", MediaPeerCommand.SEGMENT_DATA.toString())
        metadata.addProperty("data_spec_key", dataSpecKey)
        metadata.addProperty("size", size)
        metadata.addProperty("identifier", dataSourceId.id)
        metadata.addProperty("splits", splits)
        peer.sendMessage(metadata.toString())
        Log.getBalancer().debug("P2P: start sending segment to peer,  key $dataSpecKey / id $dataSourceId")

        // Send data in chunks of maxDataSize
        var offset = 0
        var unsentBytes = size
        val startMillis = System.currentTimeMillis()
        val buffer = ByteBuffer.wrap(bytes)
        // Cancellation is checked before each chunk, so a cancel arriving mid-upload stops between
        // chunks. bytes must hold at least size bytes or the buffer underflows.
        while (offset < splits && dataSourceId != uploadCancelFromID) {
            val nextChunk = ByteArray(maxDataSize)
            buffer.get(nextChunk, 0, nextChunk.size)
            peer.sendData(dataSourceId, nextChunk)

            offset++
            unsentBytes -= maxDataSize
        }

        if (dataSourceId != uploadCancelFromID) {
            // Send remaining last bytes if any left
            val remaining = size % maxDataSize
            if (remaining > 0) {
                val nextChunk = ByteArray(remaining)
                buffer.get(nextChunk, 0, nextChunk.size)
                peer.sendData(dataSourceId, nextChunk)
            }
            Log.getBalancer().debug("P2P: finish sending segment to peer, key $dataSpecKey / id $dataSourceId")

            // Stop measuring time and report the completed upload to the stats collector
            statsCollector.onP2pChunkUploaded(totalBytes, System.currentTimeMillis() - startMillis)
        } else {
            // totalBytes - unsentBytes equals the full chunks already sent. For example, a cancel
            // after one chunk reports 65532.
            reportUploadCancelled(totalBytes - unsentBytes)
        }
    }

    /**
     * Inform the requesting peer that the requested segment has not been found in cache
     * @param peer Peer to send message to.
     * @param dataSpecKey identifier for the requested dataSpec
     */
    fun reportAbsence(peer: PeerManager, dataSpecKey: String) {
        // Not cached, inform the other peer
        val metadata = JsonObject()
        metadata.addProperty("command", MediaPeerCommand.SEGMENT_ABSENT.toString())
        metadata.addProperty("data_spec_key", dataSpecKey)
        peer.sendMessage(metadata.toString())
        Log.getBalancer().debug("P2P: key $dataSpecKey requested but not found in cachedData")
    }

    fun cancelSegmentUpload(dataSourceId: DataSourceId) {
        // The sendSegment loop reads this to stop an upload in progress.
        uploadCancelFromID = dataSourceId
    }
}
