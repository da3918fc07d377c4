package com.galvitor.utils;

import java.nio.ByteOrder;

/**
 * Stand-in for an outside library's byte reader: the members the client calls, written from its
 * callers. A reader gives indexed and sequential access to bytes, and carries the byte order in
 * which multi-byte words are read.
 */
public abstract class ByteReader {
    ByteOrder order = ByteOrder.BIG_ENDIAN;

    public abstract int length();

    public abstract byte nextUnsafe();

    public abstract byte getByte(int idx);

    public abstract ByteReader mark();

    public abstract ByteReader reset();

    public abstract byte[] copyOfRange(int from, int to);

    public ByteReader setOrder(ByteOrder order) {
        this.order = order;
        return this;
    }
}
