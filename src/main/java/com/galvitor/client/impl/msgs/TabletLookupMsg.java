package com.galvitor.client.impl.msgs;

import com.google.protobuf.ByteString;
import com.google.protobuf.InvalidProtocolBufferException;
import com.galvitor.client.impl.rpc.RpcResponse;
import com.galvitor.fs.proto.Common;
import com.galvitor.fs.proto.Dbserver;
import com.galvitor.fs.proto.Security;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufInputStream;

import java.io.IOException;

/**
 * Class representing a MapR DB RPC tablet lookup message.
 */
public class TabletLookupMsg extends DbRpcMessage {

  /**
   * Create message for MapR DB RPC tablet lookup request.
   * @param tableFid Table file id.
   * @param key Row key to perform tablet lookup on.
   * @param numTablets Number of tablets to retrieve.
   * @param myCreds User credentials.
   */
  public TabletLookupMsg(Common.FidMsg tableFid, ByteBuf key, int numTablets, Security.CredentialsMsg myCreds) {
    // array() copies the whole backing array, ignoring reader index and array offset, and throws
    // for buffers without a backing array, so key must be a heap buffer that holds exactly the
    // key.
    super(Dbserver.DBProg.TabletLookupProc.getNumber(),
        Dbserver.TabletLookupRequest.newBuilder().setCreds(myCreds).setTable(tableFid)
            .setNumfids(numTablets).setKey(ByteString.copyFrom(key.array())).build());
  }

  /**
   * Parse response buffer into protobuf object.
   * @param respMsg Response RPC message whose contents we are to parse.
   * @return Protobuf message object encapsulating RPC response contents, or an exception.
   */
  @Override
  public Object parseResponse0(RpcResponse respMsg) throws IOException {
    try {
      ByteBufInputStream is = new ByteBufInputStream(respMsg.getRespBuf());
      return Dbserver.TabletLookupResponse.parseFrom(is);
    } catch (InvalidProtocolBufferException e) {
      return e;
    }
  }
}
