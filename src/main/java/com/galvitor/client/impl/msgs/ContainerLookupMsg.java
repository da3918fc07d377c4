package com.galvitor.client.impl.msgs;

import com.google.protobuf.InvalidProtocolBufferException;
import com.galvitor.client.impl.rpc.RpcResponse;
import com.galvitor.fs.cldb.proto.CLDBProto;
import com.galvitor.fs.proto.Security;

import io.netty.buffer.ByteBufInputStream;

import java.io.IOException;

/**
 * Class representing a container lookup request message.
 */
public class ContainerLookupMsg extends CldbRpcMessage {

  /**
   * Create instance of a container lookup request message.
   * @param containerId Id of container to lookup.
   * @param myCreds User credentials.
   */
  public ContainerLookupMsg(int containerId, Security.CredentialsMsg myCreds) {
    // A single container id is added to the request, though the request field is repeated.
    super(CLDBProto.CLDBProg.ContainerLookupProc.getNumber(),
        CLDBProto.ContainerLookupRequest.newBuilder().addContainerId(containerId)
            .setCreds(myCreds).build());
  }

  /**
   * Parse response buffer into protobuf object.
   * @param respMsg Response RPC message whose contents we are to parse.
   * @return Protobuf message object encapsulating RPC response contents, or an exception.
   */
  @Override
  public Object parseResponse0(RpcResponse respMsg) throws IOException {
    // A malformed response comes back as the InvalidProtocolBufferException object, not thrown;
    // callers must test the type before casting. Other IOExceptions still propagate, and reading
    // consumes the response buffer.
    try {
      ByteBufInputStream is = new ByteBufInputStream(respMsg.getRespBuf());
      return CLDBProto.ContainerLookupResponse.parseFrom(is);
    } catch (InvalidProtocolBufferException e) {
      return e;
    }
  }
}
