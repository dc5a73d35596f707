// Stand-in for the P2P add-on, which is not served: an in-process loopback in place of the
// tracker and WebRTC. Managers that join the same resource in one process are connected as
// peers; the balancer's own P2P code does the rest.
package com.npaw.p2p

import android.content.Context
import android.os.SystemClock
import com.npaw.p2p.data.PeerDataManager
import com.npaw.p2p.utils.P2pOptions
import com.npaw.p2p.webrtc.PeerConnection
import java.util.UUID
import java.util.concurrent.Executors

class P2pManager(
    context: Context,
    private val peerDataManager: PeerDataManager,
    val options: P2pOptions
) {
    private val id = UUID.randomUUID().toString()
    private val thread = Executors.newSingleThreadExecutor()
    private val connections = mutableListOf<PeerConnection>()
    private var listener: P2PEventListener? = null
    private var started = false
    private var resource: String? = null

    fun setDiscoveryEventListener(listener: P2PEventListener) {
        this.listener = listener
    }

    fun start() {
        started = true
    }

    /**
     * Connects this manager with every started manager that joined [resource] before it.
     */
    fun join(resource: String) {
        if (!started) return
        val startTime = SystemClock.elapsedRealtime()
        val others = synchronized(joined) {
            leave()
            this.resource = resource
            joined.filter { it.resource == resource }.also { joined.add(this) }
        }
        thread.execute { peerDataManager.onJoined() }
        others.forEach { connect(it) }
        val time = SystemClock.elapsedRealtime() - startTime
        thread.execute {
            peerDataManager.onConnect(time)
            listener?.onDiscoveryEnded(time)
        }
    }

    private fun connect(other: P2pManager) {
        val mine = PeerConnection(other.id, other.peerDataManager, other.thread)
        val theirs = PeerConnection(id, peerDataManager, thread)
        // What one end sends arrives at the other end's manager, as from the sender's id
        mine.otherEnd = theirs
        theirs.otherEnd = mine
        synchronized(connections) { connections.add(mine) }
        synchronized(other.connections) { other.connections.add(theirs) }
        // Each side hears of the connection on its own thread, then of the open channel
        other.thread.execute {
            other.peerDataManager.connectedPeer(theirs)
            other.peerDataManager.onDataChannelOpened(theirs)
        }
        thread.execute {
            peerDataManager.connectedPeer(mine)
            peerDataManager.onDataChannelOpened(mine)
        }
    }

    private fun leave() {
        synchronized(joined) { joined.remove(this) }
        val closed = synchronized(connections) { connections.toList().also { connections.clear() } }
        closed.forEach { connection ->
            connection.close()
            joined.firstOrNull { it.id == connection.id }?.let { other ->
                synchronized(other.connections) { other.connections.removeAll { it.id == id } }
                other.thread.execute { other.peerDataManager.disconnectedPeer(id) }
            }
        }
    }

    fun destroy() {
        synchronized(joined) { leave() }
        started = false
        thread.shutdown()
    }

    private companion object {
        /** The managers joined to a resource, in this process. */
        val joined = mutableListOf<P2pManager>()
    }
}
