package com.galvitor.client.impl.rpc;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufInputStream;

import java.io.IOException;

import mapr.fs.Rpcheader;

/**
 * Holds its own reference to each non-null buffer; release() must be called once to give them
 * back.
 */
public class RpcResponse {
	private Rpcheader.RpcHeader hdr;
	private final ByteBuf respBuf;
	private final ByteBuf payloadBuf;
	private final ByteBuf ticketBuf;

	public RpcResponse(ByteBuf ticketBuf, ByteBuf hdrBuf, ByteBuf respBuf, ByteBuf payloadBuf) throws IOException {
		// The header is parsed right away and hdrBuf is not retained. It is parsed first, so a
		// header that fails to parse leaves the other buffers unretained.
		hdr = Rpcheader.RpcHeader.parseFrom(new ByteBufInputStream(hdrBuf));

		this.respBuf = retain(respBuf);
		this.ticketBuf = retain(ticketBuf);
		this.payloadBuf = retain(payloadBuf);
	}

	public Rpcheader.RpcHeader getHdr() throws IOException {
		return hdr;
	}

	public long getSequenceId() {
		return hdr.getSequence();
	}

	public ByteBuf getRespBuf() {
		return respBuf;
	}

	public ByteBuf getPayloadBuf() {
		return payloadBuf;
	}

	public ByteBuf getTicketBuf() {
		return ticketBuf;
	}

	private ByteBuf retain(ByteBuf in) {
		return in != null ? in.retain() : null;
	}

	private boolean release(ByteBuf in) {
		return in != null ? in.release() : false;
	}

	/**
	 * Each call drops one reference per buffer, so calling it twice over-releases.
	 */
	void release() {
		release(respBuf);
		release(ticketBuf);
		release(payloadBuf);
	}
}
