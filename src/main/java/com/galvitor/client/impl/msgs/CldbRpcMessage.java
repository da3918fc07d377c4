package com.galvitor.client.impl.msgs;

import com.google.protobuf.MessageLiteOrBuilder;
import com.galvitor.client.impl.rpc.RpcMessage;
import com.galvitor.fs.proto.Common;

/**
 * Class representing a generic MapR CLDB RPC message.  This is the basis of all other
 * CLDB RPC message classes.  This abstracts some of the basic properties of MapR CLDB
 * RPC messages.
 */
public abstract class CldbRpcMessage extends RpcMessage {

  /**
   * Create instance of MapR CLDB RPC message.
   * @param procedureId Procedure id of RPC message.
   * @param reqMsgOrBuilder Protobuf builder of RPC message payload.
   */
  public CldbRpcMessage(int procedureId, MessageLiteOrBuilder reqMsgOrBuilder) {
    // Fixes the program id to CLDB, so subclasses only choose the procedure id and payload.
    super(Common.MapRProgramId.CldbProgramId.getNumber(), procedureId, reqMsgOrBuilder);
  }
}
