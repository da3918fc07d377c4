package com.galvitor.utils;

import java.nio.ByteOrder;

/**
 * Stand-in for an outside library's checksums: the members the client calls, written from its
 * callers. None of them consumes the reader: bytes are read by index.
 */
public final class Crypto {
    private Crypto() {
    }

    public static byte computeXor(byte[] bytes) {
        byte xor = 0;
        for (byte b : bytes) {
            xor ^= b;
        }
        return xor;
    }

    public static byte computeXor(ByteReader reader) {
        byte xor = 0;
        for (int i = 0; i < reader.length(); i++) {
            xor ^= reader.getByte(i);
        }
        return xor;
    }

    /**
     * Reads the bytes as 32-bit words in the reader's byte order, needing no alignment, and folds
     * each word into the check by rotating it one bit and XORing the word in. The last one to three
     * bytes make a final, shorter word in the same order.
     */
    public static int computeXorCrc32Unalign(ByteReader reader) {
        final boolean little = reader.order == ByteOrder.LITTLE_ENDIAN;
        final int length = reader.length();
        int crc = 0;
        for (int start = 0; start < length; start += 4) {
            final int end = Math.min(start + 4, length);
            int word = 0;
            for (int i = start; i < end; i++) {
                final int b = reader.getByte(i) & 0xFF;
                word |= little ? b << (8 * (i - start)) : b << (8 * (3 - (i - start)));
            }
            crc = Integer.rotateLeft(crc, 1) ^ word;
        }
        return crc;
    }
}
