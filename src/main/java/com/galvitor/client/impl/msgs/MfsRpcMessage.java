package com.galvitor.client.impl.msgs;

import com.google.protobuf.MessageLiteOrBuilder;
import com.galvitor.client.impl.rpc.RpcMessage;
import com.galvitor.fs.proto.Common;

/**
 * Class representing a generic MapR FileServer RPC message.  This is the basis of all other
 * FileServer RPC message classes.  This abstracts some of the basic properties of MapR FileServer
 * RPC messages.
 */
public abstract class MfsRpcMessage extends RpcMessage
{
  public MfsRpcMessage(int procedureId, MessageLiteOrBuilder reqMsgOrBuilder)
  {
    // Fixes the program id to the file server; subclasses supply only the procedure.
    super(Common.MapRProgramId.FileServerProgramId.getNumber(), procedureId, reqMsgOrBuilder);
  }
}
