// Stand-in for the P2P add-on, which is not served: what a P2pManager tells about its peers.
package com.npaw.p2p.data

import com.npaw.p2p.webrtc.PeerConnection
import java.nio.ByteBuffer

open class PeerDataManager {
    open fun onJoined() {}
    open fun onConnect(connectTime: Long?) {}
    open fun connectedPeer(peer: PeerConnection) {}
    open fun onDataChannelOpened(peer: PeerConnection) {}
    open fun onData(sender: PeerConnection, buffer: ByteBuffer) {}
    open fun disconnectedPeer(peerId: String) {}
}
