/*
 * Creates Netty buffers, unpooled or from a given allocator, and returns each through order so
 * callers always receive a little-endian view.
 */
package com.galvitor.client.impl.memory;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufAllocator;
import io.netty.buffer.Unpooled;

import java.nio.ByteOrder;

public class Allocator {

  public static ByteBuf order(ByteBuf buffer) {
    // ByteBuf.order returns a view sharing the same memory and indexes rather than reordering the
    // argument, so only the returned buffer reads little-endian.
    return buffer.order(ByteOrder.LITTLE_ENDIAN);
  }

  public static ByteBuf buffer(int initialCapacity) {
    return order(Unpooled.buffer(initialCapacity));
  }

  public static ByteBuf directBuffer(int initialCapacity) {
    return order(Unpooled.directBuffer(initialCapacity));
  }

  public static ByteBuf wrappedBuffer(byte[] array) {
    return order(Unpooled.wrappedBuffer(array));
  }

  public static ByteBuf wrappedBuffer(ByteBuf... buffers) {
    return order(Unpooled.wrappedBuffer(buffers));
  }

  public static ByteBuf buffer(ByteBufAllocator alloc) {
    return order(alloc.buffer());
  }

  public static ByteBuf buffer(ByteBufAllocator alloc, int initialCapacity) {
    return order(alloc.buffer(initialCapacity));
  }
}
