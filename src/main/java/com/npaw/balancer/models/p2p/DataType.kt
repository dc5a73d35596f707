/*
 * Maps each peer message kind to its one-byte wire value and back; any byte not listed reads as
 * UNKNOWN.
 */
package com.npaw.balancer.models.p2p

/**
 * The kind of a peer data message, sent as its first byte.
 */
enum class DataType(private val value: Byte) {
    DATA(0),
    MESSAGE(1),
    BANDWIDTH_TEST(2),
    UNKNOWN(-1);

    fun byteValue(): Byte = value

    companion object {
        @JvmStatic
        fun parse(value: Byte): DataType = entries.firstOrNull { it.value == value } ?: UNKNOWN
    }
}
