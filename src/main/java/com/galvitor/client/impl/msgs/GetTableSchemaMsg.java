package com.galvitor.client.impl.msgs;

import com.google.protobuf.InvalidProtocolBufferException;
import com.galvitor.client.impl.rpc.RpcResponse;
import com.galvitor.fs.proto.Common;
import com.galvitor.fs.proto.Dbserver;
import com.galvitor.fs.proto.Security;

import io.netty.buffer.ByteBufInputStream;

import java.io.IOException;

/**
  * Class representing a MapR DB RPC GetTableSchemaRequest message.
  */
public class GetTableSchemaMsg extends DbRpcMessage {
	public GetTableSchemaMsg(Common.FidMsg tableFid,
			Security.CredentialsMsg myCreds) {
		// Asks for ACEs, the column family list and table attributes. TableSchemaEntry maps the
		// family names to ids from that list.
		super(Dbserver.DBProg.GetTableSchemaProc.getNumber(),
				Dbserver.GetTableSchemaRequest.newBuilder()
					.setCreds(myCreds)
					.setWantAces(true)
					.setWantCfs(true)
					.setWantAttr(true)
					.setTable(tableFid).build());
	}

	@Override
	public Object parseResponse0(RpcResponse respMsg) throws IOException {
		// A malformed response is returned as the InvalidProtocolBufferException object, not
		// thrown, so callers must check the type before casting.
		try {
			ByteBufInputStream is = new ByteBufInputStream(
					respMsg.getRespBuf());
			return Dbserver.GetTableSchemaResponse
					.parseFrom(is);
		} catch (InvalidProtocolBufferException e) {
			return e;
		}
	}

}
