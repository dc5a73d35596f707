package com.npaw.balancer.providers.p2p

import com.npaw.balancer.models.p2p.DataSourceId
import com.npaw.balancer.models.p2p.DataType
import com.npaw.balancer.utils.extensions.Log.getBalancer
import com.npaw.p2p.webrtc.PeerConnection
import com.npaw.shared.extensions.Log
import java.nio.ByteBuffer
import java.nio.charset.Charset
import java.util.Collections

/**
 * Wraps one peer connection. Every outgoing message is framed with a 4-byte prefix, and the
 * segment ids the remote peer has advertised are tracked here.
 */
open class PeerManager(private val peer: PeerConnection) {

    private val currentProtocolVersion: Byte = 1
    var peerProtocolVersion: Byte = currentProtocolVersion

    private var segmentIdsSet = Collections.synchronizedSet<String>(mutableSetOf())
    var lastSegmentMessage = System.currentTimeMillis()
    var segmentMessages = 0L
    var timedOutSegments = 0L

    /**
     * 4-byte prefix to be added to each data message over a WebRTC data channel.
     * @return prefix to be added to each data message
     */
    private fun createPrefix(
        dataType: DataType,
        dataSourceId: DataSourceId? = null
    ): ByteArray {
        // Layout is [type, id byte, id byte, protocol version]. Bytes 1-2 stay zero when no
        // DataSourceId is given, as for MESSAGE and BANDWIDTH_TEST.
        val prefix = ByteArray(4)

        // 1 byte for the data type
        prefix[0] = dataType.byteValue()

        // 2 bytes for the data source id
        dataSourceId?.toByteArray()?.let {
            // Copies exactly 2 bytes, so toByteArray() must return at least 2 or arraycopy throws.
            System.arraycopy(
                it,         // src
                0,          // srcPos
                prefix,     // dest
                1,          // destPos
                2           // length
            )
        } ?: run {
            // A null id is normal for non-data messages; only a failed conversion of a given id is
            // logged.
            if (dataSourceId != null)
                Log.getBalancer().warn("P2P: DataSourceId.toByteArray() returned null for peer $peerId, skipping arraycopy")
        }

        // 1 byte for protocol version
        prefix[3] = currentProtocolVersion

        return prefix
    }

    /**
     * Sends a message as byte array
     *
     * @param prefix prefixed to data
     * @param data raw bytes
     */
    private fun send(prefix: ByteArray, data: ByteArray, isBinary: Boolean) {
        // The receiver reads the DataSourceId from fixed offsets 1-2, so any other prefix size
        // would shift the payload.
        if (prefix.size != 4) {
            throw IllegalArgumentException("prefix has a fixed size of 4")
        }

        // After the two puts the position sits at the end, so it is rewound to 0 before handing
        // the buffer to the peer.
        ByteBuffer.allocate(prefix.size + data.size)
            .put(prefix)
            .put(data).also { buffer ->
                buffer.position(0) // reset cursor position
                peer.send(buffer, isBinary)
            }
    }

    val peerId: String? get() = peer.id

    /**
     * @param segmentId id of the segment
     * @return true if the segment has been advertised by remote peer
     */
    fun hasSegment(segmentId: String) = segmentIdsSet.contains(segmentId)

    fun setRemoteKeys(segmentIds: Set<String>) {
        segmentMessages++
        lastSegmentMessage = System.currentTimeMillis()
        // The given set is wrapped, not copied, so later addSegment calls write into the caller's
        // set.
        segmentIdsSet = Collections.synchronizedSet(segmentIds)
    }

    fun addSegment(segmentId: String, storageSize: Int, ) {
        segmentMessages++
        lastSegmentMessage = System.currentTimeMillis()
        segmentIdsSet.add(segmentId)
        // Ids are removed in the backing set's iteration order until the size fits. With a hash
        // set this is not insertion order, so the id just added can be the one dropped. A
        // storageSize of 0 or less empties the set.
        if (segmentIdsSet.size > storageSize) {
            val it = segmentIdsSet.iterator()
            while (it.hasNext() && segmentIdsSet.size > storageSize) {
                it.next()
                it.remove()
            }
        }
    }

    fun segmentIdsSize(): Int {
        return segmentIdsSet.size
    }

    fun resetRemoteKeys() {
        segmentIdsSet = Collections.synchronizedSet(HashSet<String>())
    }

    fun sendMessage(message: String) {
        // Messages to a disconnected peer are dropped without notice. sendData and
        // sendBandwidthTest do not make this check.
        if (peer.isConnected) {
            // Send
            send(createPrefix(DataType.MESSAGE), message.toByteArray(Charset.defaultCharset()), false)
            Log.getBalancer().debug("PeerMessage: $peerId - sent: $message")
        }
    }

    fun sendData(id: DataSourceId, data: ByteArray) {
        // Prepare prefix
        val prefix = createPrefix(DataType.DATA, id)
        // Append data and send
        send(prefix, data, true)
    }

    fun sendBandwidthTest(randomData: ByteArray) {
        val prefix = createPrefix(DataType.BANDWIDTH_TEST)
        send(prefix, randomData, true)
    }

    fun closeConnection() {
        Log.getBalancer().debug("PeerManager: closeConnection() from banning $peerId")
        // Cleared first so hasSegment reports false for this peer once it is closed.
        resetRemoteKeys()
        peer.close()
    }

    fun addTimeout() {
        timedOutSegments++
    }
}
