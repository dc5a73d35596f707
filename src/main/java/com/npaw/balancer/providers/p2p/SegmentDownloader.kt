package com.npaw.balancer.providers.p2p

import com.google.gson.JsonObject
import com.npaw.balancer.models.p2p.DataSourceId
import com.npaw.balancer.models.p2p.MediaPeerCommand
import com.npaw.balancer.models.stats.FailedRequestType
import com.npaw.balancer.stats.StatsCollector
import com.npaw.balancer.utils.extensions.Log.getBalancer
import com.npaw.shared.extensions.Log
import java.util.Timer
import java.util.TimerTask
import java.util.concurrent.ConcurrentHashMap

/**
 * Transfers are keyed by DataSourceId, while pending state is keyed by dataSpecKey. A request
 * stays in segmentRequestPending until removed, and in segmentDownloadPending until the download
 * is closed or cancelled.
 */
class SegmentDownloader(private val statsCollector: StatsCollector) {

    private var dataSpecTransferMap: MutableMap<DataSourceId, DataSpecTransfer> = ConcurrentHashMap()
    private var segmentRequestPending: MutableMap<String, DataSourceId> = ConcurrentHashMap()
    private var segmentDownloadPending: MutableMap<String, DataSourceId> = ConcurrentHashMap()

    /**
     * Cancels the segment request to this peer if it is still pending once the given timeout
     * has elapsed.
     */
    private fun startRequestTimeout(peer: PeerManager, dataSpecKey: String, dataSourceId: DataSourceId, timeout: Long) {
        // One timer thread per request, firing once and then ending. The check makes a late firing
        // a no-op when this request was already removed, closed or followed by a newer one.
        val timer = Timer("SegmentRequestTimeout", true)
        timer.schedule(object : TimerTask() {
            override fun run() {
                timer.cancel()
                if (segmentRequestPending[dataSpecKey] == dataSourceId) {
                    Log.getBalancer().debug("P2P: segment request failed due to timeout, dataSpecKey: $dataSpecKey")
                    cancelSegmentRequest(peer, dataSpecKey, FailedRequestType.TIMEOUT, "request timeout")
                }
            }
        }, timeout)
    }

    fun request(peer: PeerManager, dataSpecKey: String, dataSourceId: DataSourceId, readTimeoutMilliseconds: Int) {
        // An existing transfer for the same id is reused, and its incoming size is reset before
        // the new request starts.
        var dataSpecTransfer = dataSpecTransferMap[dataSourceId]
        if (dataSpecTransfer == null) {
            dataSpecTransfer = DataSpecTransfer(dataSourceId)
            dataSpecTransferMap[dataSourceId] = dataSpecTransfer
        }
        dataSpecTransfer.resetIncomingSize()

        // Send request on data channel
        val metadata = JsonObject()
        metadata.addProperty("command", MediaPeerCommand.SEGMENT_REQUEST.toString())
        metadata.addProperty("data_spec_key", dataSpecKey)
        metadata.addProperty("identifier", dataSourceId.id)
        Log.getBalancer().debug("P2P: request key $dataSpecKey, identifier $dataSourceId")
        peer.sendMessage(metadata.toString())
        // Recorded under dataSpecKey, so a second request with the same key overwrites the earlier
        // id.
        segmentRequestPending[dataSpecKey] = dataSourceId
        // Also track it as a pending download so that a later cancellation
        // can send a CANCEL_SEGMENT_REQUEST to this peer
        segmentDownloadPending[dataSpecKey] = dataSourceId
        startRequestTimeout(peer, dataSpecKey, dataSourceId, readTimeoutMilliseconds.toLong())
    }

    /**
     * A non-positive size is ignored, leaving any existing transfer untouched.
     */
    fun prepare(identifier: DataSourceId, size: Int, dataSpecKey: String) {
        // Size must be positive
        if (size <= 0) {
            Log.getBalancer().debug("P2P: Unable to prepare dataSpecTransfer: size <= 0")
            return
        }
        var dataSpecTransfer = dataSpecTransferMap[identifier]
        if (dataSpecTransfer == null) {
            dataSpecTransfer = DataSpecTransfer(identifier)
            dataSpecTransferMap[identifier] = dataSpecTransfer
        }
        dataSpecTransfer.prepare(size, dataSpecKey)
        Log.getBalancer().debug("P2P: getting segment data with size $size / $identifier / $dataSpecKey")
    }

    /**
     * Relies on the PeerManager prefix layout. Data for an id with no transfer is silently
     * dropped.
     */
    fun download(prefix: ByteArray, data: ByteArray) {
        // Bytes 1-2 of the prefix are the DataSourceId
        val dataSourceId = DataSourceId.fromBytes(byteArrayOf(prefix[1], prefix[2]))
        // Retrieve corresponding DataSpecTransfer and append data
        dataSpecTransferMap[dataSourceId]?.receive(data)
    }

    fun getDataSpecTransfer(dataSourceId: DataSourceId): DataSpecTransfer? {
        return dataSpecTransferMap[dataSourceId]
    }

    /**
     * Sends cancellation of segment request to the remote peer for this segment. Deletes pending
     * requests and finishes DataSpecTransfer.
     *
     * @param peer remote peer to send cancellation message to
     * @param dataSpecKey identifier of segment to be cancelled
     * @param failedRequestType reason reported to the stats collector
     * @param timeoutType description passed on to the cancelled transfer
     */
    fun cancelSegmentRequest(peer: PeerManager, dataSpecKey: String?, failedRequestType: FailedRequestType, timeoutType: String) {
        // Check if we have a pending download starting from a peer. It is possible to cancel before starting the download if that was slow to begin.
        val dataSourceId = dataSpecKey?.let { segmentRequestPending[it] ?: segmentDownloadPending[it] }

        // The lookup falls back to segmentDownloadPending, so a cancel still reaches the peer
        // after the request entry has been removed.
        var discardedBytes = 0L
        if (dataSourceId != null) {
            val metadata = JsonObject()
            metadata.addProperty("command", MediaPeerCommand.CANCEL_SEGMENT_REQUEST.toString())
            metadata.addProperty("identifier", dataSourceId.id)
            peer.sendMessage(metadata.toString())
            // The bytes discarded by the transfer are reported to stats. This is 0 when no
            // transfer exists.
            discardedBytes = dataSpecTransferMap[dataSourceId]?.cancel(dataSpecKey, timeoutType) ?: 0L
            dataSpecKey?.let { closeDownload(dataSourceId, it) }
        }
        // Removed even when no id was found, so a stale key cannot linger.
        dataSpecKey?.let { segmentDownloadPending.remove(it) }

        // Reported on every call, including when nothing was pending and discardedBytes is 0.
        statsCollector.onP2pFailedRequest(failedRequestType, discardedBytes)
    }

    fun removeSegmentRequestPending(dataSpecKey: String) {
        segmentRequestPending.remove(dataSpecKey)
    }

    fun removeSegmentDownloadPending(dataSpecKey: String) {
        segmentDownloadPending.remove(dataSpecKey)
    }

    /**
     * The whole transfer for this id is removed, so later data with the same id is dropped until
     * request or prepare creates a new one.
     */
    fun closeDownload(dataSourceId: DataSourceId, dataSpecKey: String) {
        // Finish the DataSpecTransfer if it is still present
        val currentTransfer = dataSpecTransferMap[dataSourceId]

        // Close this specific transfer
        currentTransfer?.close(dataSpecKey, false)

        // Remove this specific transfer
        currentTransfer?.let { transfer -> dataSpecTransferMap.remove(dataSourceId) }

        // Remove pending requests if any
        removeSegmentRequestPending(dataSpecKey)
        removeSegmentDownloadPending(dataSpecKey)

        Log.getBalancer().debug("Closed download key: $dataSpecKey | id: $dataSourceId")
    }
}
