/*
 * Serializes an outgoing RpcMessage into a length-prefixed frame for the next handler. The frame
 * holds a four-byte big-endian total length, then the header and request sizes, then values from
 * Crypto.computeXor for each part, then the serialized header and request bytes, with any payload
 * joined on after them through Allocator.wrappedBuffer. The message is released when encoding
 * completes or throws, and also when the channel is already closed. Instances hold only a final
 * flag, so get hands out one shared instance per flag value.
 */
package com.galvitor.client.impl.rpc;

import com.google.protobuf.MessageLite;
import com.galvitor.client.impl.memory.Allocator;
import com.galvitor.utils.Crypto;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufOutputStream;
import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.MessageToMessageEncoder;

import java.io.IOException;
import java.nio.ByteOrder;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@ChannelHandler.Sharable
class RpcMsgEncoder extends MessageToMessageEncoder<RpcMessage> {
	private static final Logger logger = LoggerFactory.getLogger(RpcMsgEncoder.class);

	private final boolean secure;

	public RpcMsgEncoder(boolean secure) {
		this.secure = secure;
	}

	@Override
	protected void encode(final ChannelHandlerContext ctx, final RpcMessage msg, List<Object> out)
			throws Exception {
		ByteBufOutputStream os;

		// An encoder built with true rejects every message here, so only the instance built with
		// false produces frames.
		if (secure) {
			throw new UnsupportedOperationException("Secure connections are not supported!");
		}

		// On a closed channel nothing is added to out, and the message is released before
		// returning.
		if (!ctx.channel().isOpen()) {
			logger.debug("Channel closed, skipping encode.");
			msg.release();
			return;
		}

		try {
			final MessageLite hdr = msg.getHeader();
			final int hdrLen = hdr.getSerializedSize();
			final byte[] hdrBytes = hdr.toByteArray();

			final MessageLite req = msg.getRequest();
			final int reqLen = req.getSerializedSize();
			// An empty request is not serialized; the shared empty array is used instead, so the
			// later writes add no bytes for it.
			final byte[] reqBytes = reqLen == 0 ? EMPTY_BYTE_ARRAY : req.toByteArray();

			final ByteBuf payload = msg.getPayload();
			// readableBytes counts only the bytes between the reader and writer index, so any
			// already-read part of the payload is not counted.
			int payloadLen = payload.readableBytes();

			byte ticketBytes[] = EMPTY_BYTE_ARRAY;
			int ticketLen = 0;
			int maySignLength = hdrLen;
			int mayEncrLength = reqLen;
			int signedPayloadLen = payloadLen;

			if (secure) { // 4 for ticketLen
				maySignLength += 4 + ticketLen;
			}

			// totalLen is the value in the leading four-byte prefix and does not include the
			// prefix itself; for example, hdrLen 20, reqLen 100 and no payload give 3+3+1+20+100 =
			// 127.
			int totalLen = 3 /* signedHdrLen */ + 3 /* mayEncrLength */
					+ 1 /* spanContextLength */ + maySignLength + mayEncrLength + signedPayloadLen;

			// The buffer is sized for the prefix and everything except the payload, which is
			// attached separately below; with the example above that is 4 + 127 - 0 = 131 bytes.
			ByteBuf buf = ctx.alloc().buffer(4 + totalLen - signedPayloadLen).order(ByteOrder.BIG_ENDIAN);

			os = new ByteBufOutputStream(buf);

			os.writeInt(totalLen);

			if (secure) {
				os.write(1); // spansContextLength
				writeInt24(os, ticketLen);
			}

			// SignedBlock
			os.writeShort(hdrLen);
			// hdrLen goes out as two bytes through writeShort, while reqLen goes out as three
			// bytes with the low byte first through writeInt24, even though the buffer order is
			// big-endian.
			writeInt24(os, reqLen);

			// SPECIAL: write xor
			os.write(Crypto.computeXor(hdrBytes));
			os.write(Crypto.computeXor(reqBytes));

			// write ticket
			os.write(ticketBytes);

			// header and request
			os.write(hdrBytes);
			os.write(reqBytes);

			// Only a non-empty payload is combined with the header buffer, so a message without a
			// payload is emitted as the single buffer.
			if (signedPayloadLen > 0) {
				buf = Allocator.wrappedBuffer(buf, payload);
			}

			out.add(buf);
		} finally {
			// The release runs whether encoding completes or throws.
			msg.release();
		}
	}

	/**
	 * Writes the low 24 bits of v with the least significant byte first and drops any higher bits,
	 * so 0x01020304 becomes the bytes 04 03 02.
	 */
	private void writeInt24(ByteBufOutputStream os, int v) throws IOException {
		os.write((v) & 0xFF);
		os.write((v >> 8) & 0xFF);
		os.write((v >> 16) & 0xFF);
	}

	private static final byte[] EMPTY_BYTE_ARRAY = new byte[0];

	private static final RpcMsgEncoder SIMPLE_ENCODER = new RpcMsgEncoder(false);
	private static final RpcMsgEncoder SECURED_ENCODER = new RpcMsgEncoder(true);

	/**
	 * Returns one of two shared instances, which the Sharable annotation permits because the only
	 * state is the final flag.
	 */
	public static ChannelHandler get(boolean secure) {
		return secure ? SECURED_ENCODER : SIMPLE_ENCODER;
	}
}
