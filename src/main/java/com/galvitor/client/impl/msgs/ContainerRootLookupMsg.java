package com.galvitor.client.impl.msgs;

import com.google.protobuf.InvalidProtocolBufferException;
import com.galvitor.client.impl.rpc.RpcResponse;
import com.galvitor.fs.cldb.proto.CLDBProto;
import com.galvitor.fs.proto.Security;

import io.netty.buffer.ByteBufInputStream;

import java.io.IOException;

/**
 * Class representing a container root lookup request message.
 */
public class ContainerRootLookupMsg extends CldbRpcMessage {

  /**
   * Create instance of a container root lookup request message.
   * @param rootPath Name of root namespace path to lookup.
   * @param myCreds User credentials.
   */
  public ContainerRootLookupMsg(String rootPath, Security.CredentialsMsg myCreds) {
    // The root path is sent as given, with no splitting or normalising.
    super(CLDBProto.CLDBProg.ContainerRootLookupProc.getNumber(),
        CLDBProto.ContainerRootLookupRequest.newBuilder().setRootPath(rootPath)
            .setCreds(myCreds).build());
  }

  /**
   * Parse response buffer into protobuf object.
   * @param respMsg Response RPC message whose contents we are to parse.
   * @return Protobuf message object encapsulating RPC response contents, or an exception.
   */
  @Override
  public Object parseResponse0(RpcResponse respMsg) throws IOException {
    // A malformed response comes back as the InvalidProtocolBufferException object rather than
    // thrown, so callers must test the result type before casting. Other IOExceptions propagate,
    // and the read consumes the response buffer.
    try {
      ByteBufInputStream is = new ByteBufInputStream(respMsg.getRespBuf());
      return CLDBProto.ContainerRootLookupResponse.parseFrom(is);
    } catch (InvalidProtocolBufferException e) {
      return e;
    }
  }
}
