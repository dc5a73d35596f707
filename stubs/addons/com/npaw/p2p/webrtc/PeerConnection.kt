// Stand-in for the P2P add-on, which is not served: one end of an in-process loopback
// connection. What is sent reaches the other end's PeerDataManager.onData, in order, on the
// receiving manager's own thread.
package com.npaw.p2p.webrtc

import com.npaw.p2p.data.PeerDataManager
import java.nio.ByteBuffer
import java.util.concurrent.ExecutorService

class PeerConnection internal constructor(
    /** The id of the peer at the other end. */
    val id: String?,
    private val receiver: PeerDataManager,
    private val receiverThread: ExecutorService
) {
    internal lateinit var otherEnd: PeerConnection

    @Volatile
    var isConnected: Boolean = true
        private set

    fun send(buffer: ByteBuffer, isBinary: Boolean) {
        if (!isConnected) return
        val bytes = ByteArray(buffer.remaining()).also { buffer.get(it) }
        receiverThread.execute { if (otherEnd.isConnected) receiver.onData(otherEnd, ByteBuffer.wrap(bytes)) }
    }

    fun close() {
        if (!isConnected) return
        isConnected = false
        otherEnd.close()
    }
}
