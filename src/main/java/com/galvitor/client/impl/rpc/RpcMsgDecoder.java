/*
 * Turns one framed buffer into an RpcResponse. It reads a short fixed prefix that gives the header
 * and response lengths and their XOR checks, slices the header and response bytes out of the
 * frame, and rejects the frame if either check fails. get chooses between two stateless shared
 * instances, and the secure one rejects every frame.
 */
package com.galvitor.client.impl.rpc;

import com.galvitor.client.impl.util.ByteBufReader;
import com.galvitor.utils.Crypto;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufInputStream;
import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.CorruptedFrameException;
import io.netty.handler.codec.MessageToMessageDecoder;

import java.io.IOException;
import java.nio.ByteOrder;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@ChannelHandler.Sharable
public class RpcMsgDecoder extends MessageToMessageDecoder<ByteBuf> {
    final static Logger logger = LoggerFactory.getLogger(RpcMsgDecoder.class);
    private final boolean secure;

    private RpcMsgDecoder(boolean secure) {
        this.secure = secure;
    }

    @Override
    protected void decode(ChannelHandlerContext ctx, ByteBuf in, List<Object> out) throws Exception {
        if (secure) {
            throw new UnsupportedOperationException("Secure connections are not supported!");
        }

        // A frame that arrives after the channel has closed is dropped, and nothing is emitted.
        if (!ctx.channel().isOpen()) {
            return;
        }

        final ByteBuf buff = in.order(ByteOrder.BIG_ENDIAN);
        // Reads through the stream advance buff's reader index, so the slices below start right
        // after the prefix.
        final ByteBufInputStream is = new ByteBufInputStream(buff, buff.readableBytes());

        ByteBuf ticketBuf = null;
        ByteBuf hdrBuf = null;
        ByteBuf respBuf = null;
        ByteBuf payloadBuf = null;

        boolean encrypted = false;
        int ticketLen = 0;

        if (secure) {
            encrypted = is.read() != 0;
            ticketLen = readInt24(is);
        }
        // Without the secure fields the prefix is 7 bytes: 2 for the header length, 3 for the
        // response length, then one XOR byte for each.
        final int hdrLen = is.readShort();
        final int respLen = readInt24(is);
        final byte hdrXor = is.readByte();
        final byte respXor = is.readByte();

        if (ticketLen > 0) {
            ticketBuf = buff.slice(buff.readerIndex(), ticketLen);
            buff.skipBytes(ticketLen);
        }

        // Slices share the frame's memory rather than copying it.
        hdrBuf = buff.slice(buff.readerIndex(), hdrLen);
        buff.skipBytes(hdrLen);

        if(!encrypted && hdrXor != Crypto.computeXor(ByteBufReader.wrap(hdrBuf))){
            throw new CorruptedFrameException("RpcHeader XOR did not match the reported value.");
        }

        respBuf = buff.slice(buff.readerIndex(), respLen);
        buff.skipBytes(respLen);

        //XOR can be computed before we use this.
        if(!encrypted && respXor != Crypto.computeXor(ByteBufReader.wrap(respBuf))){
            throw new CorruptedFrameException("Response Msg XOR did not match the reported value.");
        }
        out.add(new RpcResponse(ticketBuf, hdrBuf, respBuf, payloadBuf));
    }

    /**
     * Low byte first: bytes 0x10, 0x00, 0x01 give 0x010010, which is 65552, even though the rest
     * of the frame is big-endian.
     */
    private int readInt24(ByteBufInputStream is) throws IOException {
        int v = is.read();
        v |= (is.read() << 8);
        v |= (is.read() << 16);
        return v;
    }

    @Override
    public void channelReadComplete(ChannelHandlerContext ctx) throws Exception {
        ctx.fireChannelReadComplete();
    }

    private static final RpcMsgDecoder SIMPLE_DECODER = new RpcMsgDecoder(false);
    private static final RpcMsgDecoder SECURED_DECODER = new RpcMsgDecoder(true);

    public static ChannelHandler get(boolean secure){
        // Both are singletons, which the Sharable annotation allows because they keep no
        // per-channel state.
        return secure ? SECURED_DECODER : SIMPLE_DECODER;
    }
}
