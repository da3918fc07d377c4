/*
 * Owns the client channels to a service and matches responses to requests. connect opens one
 * channel per host, each with a pipeline that frames and decodes responses and passes them to this
 * same object. send registers a message under its sequence id and writes it on the first channel.
 * decode runs on the channel's event loop, removes the matching entry and completes the message's
 * Deferred. The table of outstanding requests is the state shared between writing threads and the
 * event loop, and it is guarded by locking on the map itself.
 */
package com.galvitor.client.impl.rpc;

import com.google.common.collect.ImmutableList;
import com.galvitor.client.Config;
import com.galvitor.client.impl.annotations.Owned;
import com.galvitor.client.impl.annotations.Shared;
import com.galvitor.client.impl.annotations.SynchronizeOn;
import com.galvitor.client.impl.util.Cleanup;
import com.stumbleupon.async.Deferred;

import io.netty.bootstrap.Bootstrap;
import io.netty.channel.Channel;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelOption;
import io.netty.channel.ChannelPipeline;
import io.netty.channel.socket.SocketChannel;
import io.netty.handler.codec.MessageToMessageDecoder;

import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;

import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Sharable is required because this one instance is added to the pipeline of every channel it
 * opens.
 */
@ChannelHandler.Sharable
public class RpcConnection extends MessageToMessageDecoder<RpcResponse>{
    private static final Logger logger = LoggerFactory.getLogger(RpcConnection.class);
    private final int myConnId;
    /**
     * A per-connection counter: the first sequence id is 1, and each id keys one entry in
     * outstandingRPCs.
     */
    private final AtomicLong sequence;
    @SynchronizeOn("outstandingRPCs")
    private final Long2ObjectOpenHashMap<RpcMessage> outstandingRPCs = new Long2ObjectOpenHashMap<>();
    @Shared
    protected final RpcBinding binding;
    @Owned
    private final ChannelInitializer<SocketChannel> channelInitializer;
    @Owned
    private List<Channel> channels;
    private int connectionTimeout ;

    public RpcConnection(RpcBinding binding){
        this.binding = binding;
        this.myConnId = binding.nextConnId();
        this.sequence = new AtomicLong(0L);
        // Read once here, so later config changes do not affect this connection.
        this.connectionTimeout = Config.getRpcConnectionTimeoutMs();
        channelInitializer = new ChannelInitializer<SocketChannel>() {
            @Override
            protected void initChannel(SocketChannel ch) throws Exception {
                logger.debug("Client SocketChannel {} initialized", ch);
                final ChannelPipeline pipe = ch.pipeline();
                // Inbound order is length framing, then the header and response split, then this
                // decoder; the encoder is outbound only.
                pipe.addLast("rpc-length-decoder", new RpcMsgLengthDecoder());
                pipe.addLast("rpc-decoder", RpcMsgDecoder.get(binding.isSecure()));
                pipe.addLast("msg-decoder", RpcConnection.this);
                pipe.addLast("rpc-encoder", RpcMsgEncoder.get(binding.isSecure()));
            }
        };
    }

    public void connect(ServiceHosts serviceHosts){
        ImmutableList.Builder<Channel> channelList = ImmutableList.builder();
        // Hosts are tried in order, and each success adds a channel. A failed or cancelled connect
        // is only logged, so the list can end up with fewer channels than hosts, or none.
        for(HostAndPort serviceHost : serviceHosts){
            try{
                final Bootstrap bootstrap = NettyHelper.newClientBootstrap(binding.getClientEventLoopGroup(), channelInitializer);
                logger.debug("Connecting to {}:{}", serviceHost.resolvedHost(), serviceHost.getPort());
                final ChannelFuture f = bootstrap
                        .option(ChannelOption.CONNECT_TIMEOUT_MILLIS, connectionTimeout)
                        .connect(serviceHost.resolvedHost(), serviceHost.getPort())
                        .awaitUninterruptibly();
                if(f.isSuccess()){
                    channelList.add(f.channel());
                    continue;
                }
                if(f.isCancelled()){
                    logger.debug("Connection to {}:{} was cancelled", serviceHost.resolvedHost(), serviceHost.getPort());
                }else{
                    logger.warn(f.cause().getMessage(), f.cause());
                }
            }catch(Exception e){
                logger.warn(e.getMessage(), e);
                // Unlike a failed future, an exception thrown here stops the loop and leaves
                // channels as it was.
                throw new RuntimeException(e);
            }
        }
        channels = channelList.build();
    }

    public void close(){
        // channels is null until connect has run.
        if(channels != null) {
            for (Channel channel : channels) {
                Cleanup.Cleaner.close(channel);
            }
        }
    }

    public List<Channel> getChannels() {
        return channels;
    }

    public long nextSequenceId() {
        return sequence.incrementAndGet();
    }

    public int getConnId() {
        return myConnId;
    }

    /**
     * Always writes on the first channel, so connect() must have produced at least one. A failed
     * write takes the request out of flight and completes the returned Deferred with its cause.
     */
    public Deferred<Object> send(RpcMessage msg) {
        // The Deferred is made and the request registered before the write, so a response that
        // comes back at once finds both.
        final Deferred<Object> deferred = msg.getDeferred();
        addToInflightRpc(msg);
        final ChannelFuture channelFuture = getAvailableChannel().writeAndFlush(msg);
        channelFuture.addListener((ChannelFutureListener) f -> {
            // Only the side that removes the entry completes the Deferred, so a write failure and
            // a response racing for the same id never both call back.
            if (!f.isSuccess() && getAndRemoveRpc(msg.getSequenceId()) != null) {
                msg.callback(f.cause());
            }
        });
        return deferred;
    }


    protected void decode(ChannelHandlerContext ctx, RpcResponse response, List<Object> out) throws Exception {
        final long sequenceId = response.getSequenceId();
        // The entry is removed rather than read, so a duplicate response finds nothing and is
        // rejected.
        final RpcMessage reqMsg = getAndRemoveRpc(sequenceId);
        if(reqMsg != null) {
            final Object  result = reqMsg.parseResponse(response);
            response.release();
            // The callback runs on the event loop thread. Nothing is added to out, so no later
            // inbound handler sees the response.
            reqMsg.callback(result);
        }else{
            // Netty passes this exception to exceptionCaught below, which only logs it, so the
            // channel stays open.
            throw new IllegalStateException("Rcvd a response without an outstanding request: " + response);
        }
    }

    public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) throws Exception {
        logger.error(cause.getMessage(), cause);
    }

    private Channel getAvailableChannel() {
        return channels.get(0);
    }

    private void addToInflightRpc(RpcMessage msg){
        synchronized(outstandingRPCs){
            outstandingRPCs.put(msg.getSequenceId(), msg);
        }
    }

    private RpcMessage getAndRemoveRpc(long sequenceId){
        synchronized(outstandingRPCs){
            return outstandingRPCs.remove(sequenceId);
        }
    }
}
