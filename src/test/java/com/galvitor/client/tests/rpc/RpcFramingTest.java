/*
 * These tests feed hand-built byte buffers through an EmbeddedChannel. They check that
 * RpcMsgLengthDecoder cuts the inbound stream into frames by a 4-byte length prefix, wherever the
 * read boundaries fall, and that RpcMsgDecoder rejects a frame whose announced header XOR does not
 * match the header bytes.
 */
package com.galvitor.client.tests.rpc;

import com.galvitor.client.impl.rpc.RpcMsgDecoder;
import com.galvitor.client.impl.rpc.RpcMsgLengthDecoder;
import com.galvitor.tests.BaseTest;
import com.galvitor.tests.annotations.SimpleTest;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.channel.embedded.EmbeddedChannel;
import io.netty.handler.codec.CorruptedFrameException;

import org.junit.Assert;
import org.junit.Test;
import org.junit.experimental.categories.Category;

@Category(SimpleTest.class)
public class RpcFramingTest extends BaseTest {

  @Test
  public void testLengthDecoderFrames() {
    EmbeddedChannel channel = new EmbeddedChannel(new RpcMsgLengthDecoder());
    // A frame of 3 bytes arrives in two reads.
    Assert.assertFalse(channel.writeInbound(Unpooled.buffer().writeInt(3).writeByte(1)));
    // writeInbound returns true only once a whole frame has been passed on. The first read holds
    // the prefix 3 and one byte, so it gives false; this read adds bytes 2 and 3 and completes the
    // frame.
    Assert.assertTrue(channel.writeInbound(Unpooled.buffer().writeByte(2).writeByte(3)));
    ByteBuf frame = channel.readInbound();
    // The frame that comes out holds only the 3 body bytes, because the 4-byte length prefix is
    // stripped.
    Assert.assertEquals(Unpooled.wrappedBuffer(new byte[] {1, 2, 3}), frame);

    // Two frames arrive in one read.
    Assert.assertTrue(channel.writeInbound(
        Unpooled.buffer().writeInt(1).writeByte(7).writeInt(2).writeByte(8).writeByte(9)));
    // Each frame comes out separately and in order, even though both arrived in one buffer: prefix
    // 1 with byte 7, then prefix 2 with bytes 8 and 9.
    Assert.assertEquals(Unpooled.wrappedBuffer(new byte[] {7}), channel.readInbound());
    Assert.assertEquals(Unpooled.wrappedBuffer(new byte[] {8, 9}), channel.readInbound());

    // A negative length such as -1 must fail at once rather than wait for more bytes.
    Assert.assertThrows(CorruptedFrameException.class,
        () -> channel.writeInbound(Unpooled.buffer().writeInt(-1)));
  }

  @Test
  public void testDecoderRejectsHeaderXorMismatch() {
    EmbeddedChannel channel = new EmbeddedChannel(RpcMsgDecoder.get(false));
    // Header of 2 bytes whose XOR is 3, announced as 0; an empty response.
    ByteBuf frame = Unpooled.buffer().writeShort(2).writeMedium(0).writeByte(0).writeByte(0)
        .writeByte(1).writeByte(2);
    // The header bytes 1 and 2 XOR to 3, but the announced header XOR is 0, so decoding the frame
    // must throw CorruptedFrameException.
    Assert.assertThrows(CorruptedFrameException.class, () -> channel.writeInbound(frame));
  }
}
