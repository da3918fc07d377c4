package com.galvitor.client.impl.msgs;

import com.google.protobuf.InvalidProtocolBufferException;
import com.galvitor.client.impl.rpc.RpcResponse;
import com.galvitor.fs.proto.Common;
import com.galvitor.fs.proto.Dbserver;
import com.galvitor.fs.proto.Security;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufInputStream;

import java.io.IOException;
import java.nio.ByteOrder;

/**
 * Class representing a MapR DB RPC put message.
 */
public class PutMsg extends DbRpcMessage {

  // Payload buffer.
  protected ByteBuf payload;

  /**
   * Create instance of MapR DB RPC put message.
   * @param compRowList Compressed rows to put.
   * @param myCreds User credentials.
   * @param payload Payload buffer for the put.
   */
  public PutMsg(
          Common.FidMsg tabletFid, long schemaVersion, Iterable<Dbserver.CompressedRow> compRowList, ByteBuf payload,
          Security.CredentialsMsg myCreds) {
    super(
            Dbserver.DBProg.PutProc.getNumber(),
            Dbserver.PutRequest.newBuilder().setCreds(myCreds).addAllCompressedRows(compRowList).setTablet(tabletFid)
                    .setSchemaVersion(schemaVersion).build());

    // The payload is stored by reference, not copied, and is sent apart from the protobuf request
    // body.
    this.payload = payload;
  }

  /**
   * Retrieve message payload.
   * @return Payload for message.
   */
  @Override
  public ByteBuf getPayload() {
      // The payload must be big-endian, so it cannot come from Allocator, whose buffers are
      // little-endian. The check runs only when assertions are enabled.
      assert payload.order() == ByteOrder.BIG_ENDIAN;
      return payload;
  }

  /**
   * Parse response buffer into protobuf object.
   * @param respMsg Response RPC message whose contents we are to parse.
   * @return Protobuf message object encapsulating RPC response contents, or an exception.
   */
  @Override
  public Object parseResponse0(RpcResponse respMsg) throws IOException {
    // A malformed response is returned as the exception object, not thrown; callers must check the
    // result type.
    try {
      ByteBufInputStream is = new ByteBufInputStream(respMsg.getRespBuf());
      return Dbserver.PutResponse.parseFrom(is);
    } catch (InvalidProtocolBufferException e) {
      return e;
    }
  }
}
