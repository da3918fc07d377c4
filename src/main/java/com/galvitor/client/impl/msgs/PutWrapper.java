package com.galvitor.client.impl.msgs;

import com.galvitor.fs.proto.Dbserver;
import com.stumbleupon.async.Deferred;

import io.netty.buffer.CompositeByteBuf;

/**
 * Wrapper class representing a put message.
 */
public class PutWrapper {

  protected Dbserver.CompressedRow compRow;

  // Put payload buffer.
  protected CompositeByteBuf      putPayload;

  // Put message payload length.
  protected int                   payloadLength;

  // Deferred result associated with this put message.
  protected Deferred<Dbserver.PutResponse> deferred;

  /**
   * Create new put message wrapper instance.
   * @param putPayload Payload for message.
   */
  public PutWrapper(Dbserver.CompressedRow compRow, CompositeByteBuf putPayload)
  {
    this.compRow = compRow;
    this.putPayload = putPayload;
    // Length is captured once here; later reads or writes on putPayload do not update it.
    this.payloadLength = putPayload.readableBytes();

    // Each put gets its own Deferred, which the caller completes with the put's response.
    this.deferred = new Deferred<Dbserver.PutResponse>();
  }

  public Dbserver.CompressedRow getCompressedRow()
  {
    return compRow;
  }

  /**
   * Retrieve put message payload.
   * @return Payload of put message.
   */
  public CompositeByteBuf getPutPayload()
  {
    return putPayload;
  }

  /**
   * Retrieve put message payload length.
   * @return Payload length of put message.
   */
  public int getPayloadLength()
  {
    return payloadLength;
  }

  /**
   * Retrieve deferred result associated with this put message.
   * @return Deferred result of put message.
   */
  public Deferred<Dbserver.PutResponse> getDeferred()
  {
    return deferred;
  }
}
