package com.galvitor.client.impl.msgs;

import com.google.protobuf.InvalidProtocolBufferException;
import com.galvitor.client.impl.rpc.RpcResponse;
import com.galvitor.fs.proto.Common;
import com.galvitor.fs.proto.Fileserver;
import com.galvitor.fs.proto.Security;

import io.netty.buffer.ByteBufInputStream;

import java.io.IOException;

/**
 * Class representing a MapR FS RPC lookup message
 */
public class LookupMsg extends MfsRpcMessage
{
  public LookupMsg(String fileName, Common.FidMsg parentFid, Security.CredentialsMsg myCreds)
  {
    // needRespAttrs asks for the found entry's attributes in the same response.
    super(Fileserver.FSProg.LookupProc.getNumber(),
        Fileserver.LookupRequest.newBuilder()
            .setCreds(myCreds)
            .setName(fileName)
            .setNeedRespAttrs(true)
            .setParent(parentFid).build());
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
    // A malformed response is returned as the InvalidProtocolBufferException object instead of
    // thrown. Callers must check the result type before casting, and reading consumes the response
    // buffer.
    try
    {
      ByteBufInputStream is = new ByteBufInputStream(respMsg.getRespBuf());
      return Fileserver.LookupResponse.parseFrom(is);
    }
    catch (InvalidProtocolBufferException e)
    {
      return e;
    }
  }
}
