/*
 * Wraps a 16-bit source id with value equality and a two-byte big-endian form: toByteArray writes
 * the high byte and then the low byte, and fromBytes reads them back in that order.
 */
package com.npaw.balancer.models.p2p;

import java.util.Objects;

import org.jetbrains.annotations.NotNull;

public class DataSourceId {

    private final short id;

    public DataSourceId(short id) {
        this.id = id ;
    }

    public static DataSourceId fromBytes(byte[] bytes) {
        // Needs at least two bytes and ignores any after them; the short cast drops the sign
        // extension of bytes[0], so {1, 2} gives 258.
        short id = (short) ((bytes[0] << 8) | (bytes[1] & 0xFF));
        return new DataSourceId(id);
    }

    public short getId() {
        return id;
    }

    public byte[] toByteArray() {
        byte[] bytes = new byte[2];
        bytes[0] = (byte) ((id >> 8) & 0xFF);
        bytes[1] = (byte) (id & 0xFF);
        return bytes;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        DataSourceId that = (DataSourceId) o;
        return id == that.id;
    }

    @Override
    public int hashCode() {
        return Objects.hash(id);
    }

    @NotNull
    @Override
    public String toString() {
        return Short.toString(id);
    }
}
