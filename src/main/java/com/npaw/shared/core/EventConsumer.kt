/*
 * Selects where each pushed event is sent.
 */
package com.npaw.shared.core

/**
 * Where pushed data goes: the NQS service, the offline store, or nowhere.
 */
enum class EventConsumer {
    NQS,
    OFFLINE,
    BLACK_HOLE
}
