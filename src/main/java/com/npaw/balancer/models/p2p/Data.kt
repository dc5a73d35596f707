package com.npaw.balancer.models.p2p

/**
 * A message received from a peer, without its 4-byte prefix.
 */
class Data(val type: DataType, val data: ByteArray)
