package com.galvitor.client.impl.msgs;

import com.google.protobuf.InvalidProtocolBufferException;
import com.galvitor.client.impl.rpc.RpcResponse;
import com.galvitor.fs.proto.Common;
import com.galvitor.fs.proto.Dbserver;
import com.galvitor.fs.proto.Security;

import io.netty.buffer.ByteBufInputStream;

import java.io.IOException;

/**
  * Class representing a MapR DB RPC ColumnFamilyScanRequest message.
  * This will provide what column families are present in a table.
  * 
  * 
  * No user defined ACEs.
  */
public class ColumnFamilyScanMsg extends DbRpcMessage {
	public ColumnFamilyScanMsg(Common.FidMsg tableFid,
			Security.CredentialsMsg myCreds) {
		// The builder is passed unbuilt, which the MessageLiteOrBuilder parameter accepts. ACEs
		// are not requested.
		super(Dbserver.DBProg.ColumnFamilyScanProc.getNumber(),
				Dbserver.ColumnFamilyScanRequest.newBuilder()
					.setCreds(myCreds).setTable(tableFid).setWantAces(false));
	}

	@Override
	public Object parseResponse0(RpcResponse respMsg) throws IOException {
		// A malformed response is returned, not thrown, as InvalidProtocolBufferException, so
		// callers must check the result type before casting.
		try {
			ByteBufInputStream is = new ByteBufInputStream(
					respMsg.getRespBuf());
			return Dbserver.ColumnFamilyScanResponse
					.parseFrom(is);
		} catch (InvalidProtocolBufferException e) {
			return e;
		}
	}
}
