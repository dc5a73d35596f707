// Stand-in for the P2P add-on, which is not served: hears the discovery of peers.
package com.npaw.p2p

import com.google.gson.JsonObject

interface P2PEventListener {
    fun onDiscoveryEnded(discoveryTime: Long?)
    fun onOffer(json: JsonObject?, interval: Int)
}
