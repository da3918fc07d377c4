/*
 * Binds a listening server channel on the configured port using the client's server event loop
 * group; accepted child channels only log their initialization. startBinding blocks until the bind
 * completes and, when the port is 0, records the port the system assigned, which getPort then
 * returns. stopBinding shuts down the bootstrap's event loop group.
 */
package com.galvitor.client.impl.rpc;

import com.galvitor.client.impl.MapRClient;
import com.galvitor.client.impl.annotations.Shared;

import io.netty.bootstrap.ServerBootstrap;
import io.netty.channel.Channel;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.socket.SocketChannel;

import java.net.InetSocketAddress;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RpcServer extends RpcBinding {
	private static final Logger logger = LoggerFactory.getLogger(RpcServer.class);

	@Shared
	protected final ServerBootstrap bootstrap;
	/**
	 * Volatile so that a port recorded in startBinding is visible to other threads that call
	 * getPort.
	 */
	private volatile int port;

	protected Channel channel;

	protected RpcServer(MapRClient maprClient, int port) {
		super(maprClient);
		this.port = port;

		this.bootstrap = NettyHelper.newServerBootstrap(maprClient.getServerEventLoopGroup(),
				new ChannelInitializer<SocketChannel>() {
					@Override
					protected void initChannel(SocketChannel ch) throws Exception {
						logger.debug("Channel {} initialzed.", ch);
					}
				});
	}

	@Override
	protected void startBinding() {
		try {
			// sync waits for the bind to finish and rethrows the failure if the bind fails.
			channel = bootstrap.bind(port).sync().channel();

			// Port 0 means an ephemeral port; record the one actually bound.
			if (port == 0) {
				port = ((InetSocketAddress) channel.localAddress()).getPort();
			}
			logger.debug("{} listening on port {}.", this.getClass().getSimpleName(), port);
		} catch (InterruptedException e) {
			logger.warn(e.getMessage(), e);

			throw new RuntimeException(e);
		}
	}

	@Override
	protected void stopBinding() {
		// Stopping shuts down the whole event loop group returned by bootstrap.group(), which also
		// closes the channels registered on it.
		bootstrap.group().shutdownGracefully();
	}

	public int getPort() {
		return port;
	}
}
