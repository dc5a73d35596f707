// Stand-in for the P2P add-on, which is not served: its presence on the class path is what makes
// the balancer add its P2P provider factory.
package com.npaw.p2p

class P2PPluginInfo
