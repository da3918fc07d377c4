package com.galvitor.client.impl.msgs;

import com.google.protobuf.InvalidProtocolBufferException;
import com.galvitor.client.impl.rpc.RpcResponse;
import com.galvitor.fs.proto.Common;
import com.galvitor.fs.proto.Fileserver;
import com.galvitor.fs.proto.Security;

import io.netty.buffer.ByteBufInputStream;

import java.io.IOException;

/**
 * Class representing a MapR FS RPC getattr message
 */
public class GetattrMsg extends MfsRpcMessage
{
  public GetattrMsg(Common.FidMsg fileFid, Security.CredentialsMsg myCreds)
  {
    super(Fileserver.FSProg.GetattrProc.getNumber(),
        Fileserver.GetattrRequest.newBuilder().setNode(fileFid).setCreds(myCreds).build());
  }

  /**
   * Parse response buffer into protobuf object
   *
   * @param respMsg Response RPC message whose contents we are to parse.
   * @return Protobuf message object encapsulating RPC response contents.
   */
  @Override
  public Object parseResponse0(RpcResponse respMsg) throws IOException
  {
    // A malformed response is returned as the InvalidProtocolBufferException object rather than
    // thrown. Callers must check the result type before casting, and reading consumes the response
    // buffer.
    try
    {
      ByteBufInputStream is = new ByteBufInputStream(respMsg.getRespBuf());
      return Fileserver.GetattrResponse.parseFrom(is);
    }
    catch (InvalidProtocolBufferException e)
    {
      return e;
    }
  }
}
