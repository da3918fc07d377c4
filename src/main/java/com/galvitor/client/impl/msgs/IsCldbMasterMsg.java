package com.galvitor.client.impl.msgs;

import com.google.protobuf.InvalidProtocolBufferException;
import com.galvitor.client.impl.rpc.RpcResponse;
import com.galvitor.fs.cldb.proto.CLDBProto;

import io.netty.buffer.ByteBufInputStream;

import java.io.IOException;

/**
 * Class representing is-CLDB-master request message.
 */
public class IsCldbMasterMsg extends CldbRpcMessage {

  /**
   * Create instance of is-CLDB-master request message.
   */
  public IsCldbMasterMsg() {
    // The request is empty and, unlike the other messages, carries no credentials.
    super(CLDBProto.CLDBProg.IsCLDBMasterProc.getNumber(),
        CLDBProto.isCLDBMasterRequest.newBuilder().build());
  }

  /**
   * Parse response buffer into protobuf object.
   * @param respMsg Response RPC message whose contents we are to parse.
   * @return Protobuf message object encapsulating RPC response contents, or an exception.
   */
  @Override
  public Object parseResponse0(RpcResponse respMsg) throws IOException {
    // A malformed response is returned as the InvalidProtocolBufferException object, not thrown,
    // so callers must check the result type before casting.
    try {
      ByteBufInputStream is = new ByteBufInputStream(respMsg.getRespBuf());
      return CLDBProto.isCLDBMasterResponse.parseFrom(is);
    } catch (InvalidProtocolBufferException e) {
      return e;
    }
  }
}
