/*
 * Builds a DB-server request that creates a table under the parent fid, with the caller's
 * credentials and set-attributes, and parses the reply into a TableCreateResponse.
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
  * Class representing a MapR DB RPC TableCreateRequest message.
  * 
  * No user defined ACEs.
  */
public class TableCreateMsg extends DbRpcMessage {
	public TableCreateMsg(String tableName, Common.FidMsg parentFid,
			boolean isJson, Security.CredentialsMsg myCreds,
			Common.SetattrMsg myAttr) {
		// Only the JSON flag comes from the caller; replication, auto-split and client compression
		// are always sent as off.
		super(
				Dbserver.DBProg.TableCreateProc.getNumber(),
				Dbserver.TableCreateRequest
						.newBuilder()
						.setCreds(myCreds)
						.setName(tableName)
						.setSattr(myAttr)
						.setTAttr(
								Dbserver.TableAttr.newBuilder().setJson(isJson)
										.setHasReplication(false)
										.setAutoSplit(false)
										.setClientCompression(false)
										.build()).setParent(parentFid).build());
	}

	@Override
	public Object parseResponse0(RpcResponse respMsg) throws IOException {
		try {
			ByteBufInputStream is = new ByteBufInputStream(respMsg.getRespBuf());
			return Dbserver.TableCreateResponse.parseFrom(is);
		} catch (InvalidProtocolBufferException e) {
			// Parse errors come back as the returned value, not thrown.
			return e;
		}
	}
}
