/*
 * Base for one RPC request. It collects header fields in a builder and is frozen by build into an
 * immutable header and request body. It carries a Deferred that is completed once, with the parsed
 * reply or an error. Subclasses supply the response parsing and may supply a payload.
 */
package com.galvitor.client.impl.rpc;

import com.google.common.base.Preconditions;
import com.google.protobuf.MessageLite;
import com.google.protobuf.MessageLiteOrBuilder;
import com.stumbleupon.async.Deferred;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

import java.io.IOException;
import java.nio.ByteOrder;

import mapr.fs.Rpcheader;

public abstract class RpcMessage {
    protected static final int RPC_VERSION_1 = 1;
    protected static final int RPC_VERSION_CURRENT = RPC_VERSION_1;
    protected static final ByteBuf EMPTY_PAYLOAD = Unpooled.EMPTY_BUFFER;

    protected final Rpcheader.RpcHeader.Builder hdrBuilder;
    protected Rpcheader.RpcHeader hdr;
    protected final MessageLiteOrBuilder reqMsgOrBuilder;
    protected MessageLite req;
    protected boolean isBuilt = false;
    protected Deferred<Object> deferred;

    public RpcMessage(int programId, int procedureId, MessageLiteOrBuilder reqMsgOrBuilder){
        this.reqMsgOrBuilder = reqMsgOrBuilder;
        // Program and procedure share one field, with the program in the upper 16 bits and the
        // procedure in the lower. For example, program 2 and procedure 5 give 0x20005. procedureId
        // must fit in 16 bits for the two to stay apart.
        this.hdrBuilder = Rpcheader.RpcHeader.newBuilder().setVersion(RPC_VERSION_1)
                .setProgramProc(programId << 16 | procedureId)
                .setRequest(true);
    }

    final Deferred<Object> getDeferred(){
        // Created lazily and cleared by callback, so a call made after callback gets a new
        // Deferred that completes only if callback runs again.
        if(deferred == null){
            deferred = new Deferred<>();
        }
        return deferred;
    }

    public Object parseResponse(RpcResponse response) throws IOException{
        // Checked only when assertions are enabled.
        assert (response.getHdr().getProgramProc() == hdr.getProgramProc());
        return parseResponse0(response);
    }

    /**
     * Do not call out to the user level callback.
     */
    protected abstract Object parseResponse0(RpcResponse response) throws IOException;

    public ByteBuf getPayload(){
        final ByteBuf p = getPayload0();
        // Checked only when assertions are on; the payload buffer must be big-endian.
        assert (p.order() == ByteOrder.BIG_ENDIAN);
        return p;
    }

    protected ByteBuf getPayload0() {
        return EMPTY_PAYLOAD;
    }

    public Rpcheader.RpcHeader getHeader(){
        Preconditions.checkState(isBuilt());
        return hdr;
    }

    public MessageLite getRequest(){
        Preconditions.checkState(isBuilt());
        return req;
    }

    public RpcMessage setEpoch(int epoch) {
        hdrBuilder.setEpoch(epoch);
        return this;
    }

    public long getSequenceId(){
        // Read from the builder, so it works before build.
        return hdrBuilder.getSequence();
    }

    public RpcMessage setSequenceId(long sequenceId){
        hdrBuilder.setSequence(sequenceId);
        return this;
    }

    public RpcMessage setCallId(int callId) {
        hdrBuilder.setCallid(callId);
        return this;
    }

    public RpcMessage setConnId(int connId) {
        hdrBuilder.setConnid(connId);
        return this;
    }

    public boolean isBuilt() {
        return this.isBuilt;
    }

    public void release() {
        //Default is no OP, implemented by specific message
    }

    public void build(){
        this.isBuilt = true;
        // Header fields set after this point go to the builder only and do not change hdr.
        this.hdr = hdrBuilder.build();
        // The request argument is either a finished message, used as is, or a builder, which is
        // built now.
        req = reqMsgOrBuilder instanceof MessageLite ? (MessageLite)reqMsgOrBuilder: ((MessageLite.Builder) reqMsgOrBuilder).build();
    }

    public void callback(Object result){
        Deferred<Object> d = this.deferred;
        if(d == null){
            // With no Deferred yet, or after a first callback, the result is dropped.
            return;
        }
        this.deferred = null;//Reset, in case the call back this message again.
        d.callback(result);
    }
}
