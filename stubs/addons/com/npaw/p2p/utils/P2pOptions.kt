// Stand-in for the P2P add-on, which is not served: the options a manager is built with.
package com.npaw.p2p.utils

data class P2pOptions(
    var accountCode: String? = null,
    var videoId: String? = null,
    var offersPerAnnounce: Int = 0,
    var trackerUrl: String? = null
)
