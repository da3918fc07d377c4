package com.galvitor.client.impl.msgs;

import com.google.protobuf.InvalidProtocolBufferException;
import com.galvitor.client.impl.rpc.RpcResponse;
import com.galvitor.client.impl.util.Misc;
import com.galvitor.fs.proto.Common;
import com.galvitor.fs.proto.Fileserver;
import com.galvitor.fs.proto.Security;

import io.netty.buffer.ByteBufInputStream;

import java.io.IOException;

/**
 * Class representing a MapR FS RPC pathwalk+ message
 */
public class PathWalkPlusMsg extends MfsRpcMessage
{
  public PathWalkPlusMsg(String filePath, Common.FidMsg startFid, Security.CredentialsMsg myCreds)
  {
    // The path is split into components, which are resolved starting at startFid rather than at a
    // fixed root.
    super(Fileserver.FSProg.PathWalkPlusProc.getNumber(),
        Fileserver.PathWalkPlusRequest.newBuilder().setCreds(myCreds).addAllPathComponents(
            Misc.getPathComponents(filePath)).setParent(startFid).build());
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
    // A malformed response is returned as the InvalidProtocolBufferException object, not thrown,
    // so callers must check the result type before casting.
    try
    {
      ByteBufInputStream is = new ByteBufInputStream(respMsg.getRespBuf());
      return Fileserver.PathWalkPlusResponse.parseFrom(is);
    }
    catch (InvalidProtocolBufferException e)
    {
      return e;
    }
  }
}
