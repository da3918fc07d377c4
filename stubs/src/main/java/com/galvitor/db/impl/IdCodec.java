package com.galvitor.db.impl;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

import org.ojai.Value;

/**
 * Stand-in for an outside library's row key codec: the members the client calls, written from its
 * callers. A string _id is its UTF-8 bytes, a long is its 8 big-endian bytes and binary is taken as
 * it is. Each result is a new array that holds exactly the key.
 */
public final class IdCodec {
    private IdCodec() {
    }

    public static byte[] encode(String id) {
        return id.getBytes(StandardCharsets.UTF_8);
    }

    public static byte[] encode(Value id) {
        switch (id.getType()) {
        case STRING:
            return encode(id.getString());
        case LONG:
            return ByteBuffer.allocate(Long.BYTES).putLong(id.getLong()).array();
        case BINARY:
            final ByteBuffer binary = id.getBinary().duplicate();
            final byte[] key = new byte[binary.remaining()];
            binary.get(key);
            return key;
        default:
            throw new IllegalArgumentException("An _id must be a string, a long or binary, not " + id.getType());
        }
    }
}
