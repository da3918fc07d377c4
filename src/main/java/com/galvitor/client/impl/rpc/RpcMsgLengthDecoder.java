/*
 * Splits the inbound byte stream into frames, each a four-byte big-endian length followed by that
 * many bytes, and passes each frame body on as its own buffer from Allocator. Incomplete frames
 * stay in the input until more bytes arrive, and ByteToMessageDecoder calls decode again as input
 * accumulates.
 */
package com.galvitor.client.impl.rpc;

import com.galvitor.client.impl.memory.Allocator;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.ByteToMessageDecoder;
import io.netty.handler.codec.CorruptedFrameException;

import java.nio.ByteOrder;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RpcMsgLengthDecoder extends ByteToMessageDecoder {
	private static final Logger logger = LoggerFactory.getLogger(RpcMsgLengthDecoder.class);

	protected void decode(ChannelHandlerContext ctx, ByteBuf in, List<Object> out) throws Exception {
		if (!ctx.channel().isOpen()) {
			// Channel is closed: drop whatever is left in the buffer.
			if (in.readableBytes() > 0)
				logger.info("Channel is closed, discarding remaining {} byte(s) in buffer.", in.readableBytes());
			in.skipBytes(in.readableBytes());
			return;
		}

		if (in.readableBytes() < 4) {
			// Less than length header. Need more data.
			return;
		}
		// The mark lets an incomplete frame rewind to its length field, so the next call reads the
		// same prefix again.
		in.markReaderIndex();

		ByteBuf buff = in.order(ByteOrder.BIG_ENDIAN);
		int length = buff.readInt();

		// A negative length cannot describe a frame, so the whole input is discarded before
		// throwing and the bad bytes are not decoded again.
		if (length < 0) {
			in.skipBytes(in.readableBytes());
			throw new CorruptedFrameException("Negative message length: " + length);
		}

		// For example, a prefix of 10 with only 6 bytes after it rewinds and waits for more data.
		if (in.readableBytes() < length) {
			// Whole message not yet received; wait for more data.
			in.resetReaderIndex();
			return;
		}

		// The body is copied into a fresh buffer and then skipped in the input, so the emitted
		// frame does not share memory with the accumulated input.
		ByteBuf outBuf = Allocator.buffer(length);
		outBuf.writeBytes(in, in.readerIndex(), length);
		in.skipBytes(length);
		out.add(outBuf);
		return;
	}

	/**
	 * Passes the event straight to the next handler without calling the base class implementation.
	 */
	@Override
	public void channelReadComplete(ChannelHandlerContext ctx) throws Exception {
		ctx.fireChannelReadComplete();
	}
}
