/*
 * Builds a DB-server request that adds a column family, named by the caller, to the table given by
 * its fid, and turns the reply buffer into a ColumnFamilyCreateResponse.
 */
package com.galvitor.client.impl.msgs;

import com.google.protobuf.InvalidProtocolBufferException;
import com.galvitor.client.impl.rpc.RpcResponse;
import com.galvitor.fs.proto.Common;
import com.galvitor.fs.proto.Dbserver;
import com.galvitor.fs.proto.Security;

import io.netty.buffer.ByteBufInputStream;

import java.io.IOException;

/**
  * Class representing a MapR DB RPC ColumnFamilyCreateRequest message.
  * 
  * No user defined ACEs.
  */
public class ColumnFamilyCreateMsg extends DbRpcMessage {
	public ColumnFamilyCreateMsg(String cfName, Common.FidMsg tableFid,
			Security.CredentialsMsg myCreds) {
		super(
				Dbserver.DBProg.ColumnFamilyCreateProc.getNumber(),
				Dbserver.ColumnFamilyCreateRequest
						.newBuilder()
						.setCreds(myCreds)
						.setTable(tableFid)
						.setSchFamily(
								Dbserver.SchemaFamily.newBuilder()
										.setName(cfName).build()).build());
	}

	@Override
	public Object parseResponse0(RpcResponse respMsg) throws IOException {
		try {
			ByteBufInputStream is = new ByteBufInputStream(
					respMsg.getRespBuf());
			return Dbserver.ColumnFamilyCreateResponse
					.parseFrom(is);
		} catch (InvalidProtocolBufferException e) {
			// A malformed reply is returned as the exception object rather than thrown, so callers
			// must check the result's type before casting; other IOExceptions still propagate.
			return e;
		}
	}
}
