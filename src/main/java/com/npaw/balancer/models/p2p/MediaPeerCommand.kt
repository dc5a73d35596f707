/*
 * Lists the commands a peer message can carry, with UNKNOWN for any command that does not match.
 */
package com.npaw.balancer.models.p2p

/**
 * The commands of peer messages, sent by name.
 */
enum class MediaPeerCommand {
    SEGMENT_REQUEST,
    CANCEL_SEGMENT_REQUEST,
    SEGMENT_DATA,
    SEGMENTS_MAP,
    NEW_SEGMENT_AVAILABLE,
    SEGMENT_ABSENT,
    PING,
    PONG,
    UNKNOWN
}
