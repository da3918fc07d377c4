/*
 * Builds Netty client and server bootstraps and event loop groups. Each call reads
 * Config.isUseEpoll to pick epoll or NIO classes, so a group and a channel class made at different
 * times match only if that setting has not changed in between. Both bootstraps turn off Nagle,
 * allow address reuse and ask for 128 KiB socket buffers. The caller supplies the group and the
 * initializer that builds each channel's pipeline. A shared inbound handler that only logs and
 * discards reads is also provided.
 */
package com.galvitor.client.impl.rpc;

import com.galvitor.client.Config;

import io.netty.bootstrap.Bootstrap;
import io.netty.bootstrap.ServerBootstrap;
import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelOption;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.epoll.EpollEventLoopGroup;
import io.netty.channel.epoll.EpollServerSocketChannel;
import io.netty.channel.epoll.EpollSocketChannel;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.ServerSocketChannel;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioServerSocketChannel;
import io.netty.channel.socket.nio.NioSocketChannel;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NettyHelper {
    private static final Logger logger = LoggerFactory.getLogger(NettyHelper.class);

    public static ServerBootstrap newServerBootstrap(EventLoopGroup eventLoopGroup, ChannelInitializer<SocketChannel> channelInitializer){
        return new ServerBootstrap()
                .group(eventLoopGroup)
                .channel(getServerSocketChannel())
                .option(ChannelOption.SO_BACKLOG, 128)
                .option(ChannelOption.TCP_NODELAY, true)
                .option(ChannelOption.SO_REUSEADDR, true)
                .option(ChannelOption.SO_RCVBUF, 128*1024)
                .option(ChannelOption.SO_SNDBUF, 128*1024)
                .childHandler(channelInitializer)
                ;
    }

    public static Bootstrap newClientBootstrap(EventLoopGroup eventLoopGroup, ChannelInitializer<SocketChannel> channelInitializer){
         // This bootstrap sets no connect timeout of its own; RpcConnection adds
         // CONNECT_TIMEOUT_MILLIS to the returned bootstrap before connecting.
         return new Bootstrap()
                 .group(eventLoopGroup)
                 .channel(getClientSocketChannel())
                 .option(ChannelOption.TCP_NODELAY, true)
                 .option(ChannelOption.SO_REUSEADDR, true)
                 .option(ChannelOption.SO_RCVBUF, 128*1024)
                 .option(ChannelOption.SO_SNDBUF, 128*1024)
                 .handler(channelInitializer)
                 ;
    }

    public static Class<? extends SocketChannel> getClientSocketChannel(){
        return Config.isUseEpoll() ? EpollSocketChannel.class: NioSocketChannel.class;
    }

    public static Class<? extends ServerSocketChannel> getServerSocketChannel(){
        return Config.isUseEpoll() ? EpollServerSocketChannel.class: NioServerSocketChannel.class;
    }

    public static EventLoopGroup createEventLoopGroup(String prefix, int nThreads){
        NamedThreadFactory factory = new NamedThreadFactory(prefix);
        return Config.isUseEpoll() ?
                new EpollEventLoopGroup(nThreads, factory) :
                new NioEventLoopGroup(nThreads, factory);
    }

    public static final ChannelInboundHandlerAdapter DEFAULT_INBOUND_HANDLER = new ChannelInboundHandlerAdapter(){
        @Override
        public void channelRead(ChannelHandlerContext ctx, Object msg) {
            // Assumes every message that reaches it is a ByteBuf; anything else fails the cast.
            ByteBuf buff = (ByteBuf) msg;
            try {
                logger.debug("buff.readableBytes = {}", buff.readableBytes());
            } finally {
                // Released in finally because this handler is the last to see the buffer and
                // nothing else frees it.
                buff.release();
            }
        }

        @Override
        public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) {
            logger.error(cause.getMessage(), cause);
            // Any error closes the channel after it is logged.
            ctx.close();
        }
    };
}
