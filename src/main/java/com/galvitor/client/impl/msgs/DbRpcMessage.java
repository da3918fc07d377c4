package com.galvitor.client.impl.msgs;

import com.google.protobuf.MessageLiteOrBuilder;
import com.galvitor.client.impl.rpc.RpcMessage;
import com.galvitor.fs.proto.Common;

/**
 * Class representing a generic MapR DB RPC message.  This is the basis of all other
 * DB RPC message classes.  This abstracts some of the basic properties of MapR DB
 * RPC messages.
 */
public abstract class DbRpcMessage extends RpcMessage {

  /**
   * Create instance of MapR DB RPC message.
   * @param procedureId Procedure id of RPC message.
   * @param reqMsgOrBuilder Protobuf builder of RPC message payload.
   */
  public DbRpcMessage(int procedureId, MessageLiteOrBuilder reqMsgOrBuilder) {
    // Fixes the program id to the DB server, so subclasses only choose the procedure id and
    // payload.
    super(Common.MapRProgramId.DBServerProgramId.getNumber(), procedureId, reqMsgOrBuilder);
  }
}
