/*
 * Adapts a Netty ByteBuf to the ByteReader interface, fixing the buffer's reader index and
 * readable length at wrap time. Sequential reads and mark/reset move the buffer's own reader
 * index. getByte and copyOfRange address bytes relative to the fixed start, however far reading
 * has advanced.
 */
package com.galvitor.client.impl.util;

import com.google.common.base.Preconditions;
import com.galvitor.utils.ByteReader;

import io.netty.buffer.ByteBuf;

public class ByteBufReader extends ByteReader {
	private final int baseIdx;
	private final int length;
	private final ByteBuf buffer;

	private ByteBufReader(final ByteBuf buff) {
		Preconditions.checkNotNull(buff);
		buffer = buff;
		length = buff.readableBytes();
		baseIdx = buff.readerIndex();
	}

	@Override
	public int length() {
		return length;
	}

	@Override
	public byte nextUnsafe() {
		return buffer.readByte();
	}

	@Override
	public byte getByte(int idx) {
		// Example: with baseIdx 8, idx 2 reads absolute index 10 without moving the reader index.
		return buffer.getByte(baseIdx + idx);
	}

	@Override
	public ByteReader mark() {
		buffer.markReaderIndex();
		return this;
	}

	@Override
	public ByteReader reset() {
		buffer.resetReaderIndex();
		return this;
	}

	@Override
	public byte[] copyOfRange(int from, int to) {
		final byte[] range = new byte[to - from];
		buffer.getBytes(baseIdx + from, range, 0, to - from);
		return range;
	}

	public static ByteReader wrap(final ByteBuf buff) {
		return new ByteBufReader(buff);
	}
}
