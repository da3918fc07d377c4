/*
 * Helpers that stop, close or shut down a resource, skip it when it is null, and log any exception
 * as a warning instead of throwing. Each returns the same instance so calls can chain, as in
 * Cleaner.close(a).stop(b). The channel and event loop variants block until the operation
 * finishes.
 */
package com.galvitor.client.impl.util;

import com.galvitor.client.impl.LifeCycle;

import io.netty.channel.Channel;
import io.netty.channel.EventLoopGroup;

import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Utility methods to help with cleanup of external resources.
 */
public final class Cleanup {
	private static final Logger logger = LoggerFactory.getLogger(Cleanup.class);

	private Cleanup() {
	}

	public Cleanup stop(final LifeCycle object) {
		if (object != null) {
			try {
				object.stop();
			} catch (Exception e) {
				logger.warn(e.getMessage(), e);
			}
		}
		return this;
	}

	public Cleanup close(final AutoCloseable object) {
		if (object != null) {
			try {
				object.close();
			} catch (Exception e) {
				logger.warn(e.getMessage(), e);
			}
		}
		return this;
	}

	public Cleanup close(final Channel object) {
		if (object != null) {
			try {
				// sync waits for the close to finish and rethrows a close failure, which the catch
				// then logs.
				object.close().sync();
			} catch (Exception e) {
				logger.warn(e.getMessage(), e);
			}
		}
		return this;
	}

	public Cleanup shutdownGracefully(final EventLoopGroup object) {
		if (object != null) {
			try {
				// There is a zero quiet period and effectively no timeout, and sync waits for
				// termination, so this call blocks for as long as the group takes to shut down.
				object.shutdownGracefully(0, Long.MAX_VALUE, TimeUnit.MILLISECONDS).sync();
			} catch (Exception e) {
				logger.warn(e.getMessage(), e);
			}
		}
		return this;
	}

	public static final Cleanup Cleaner = new Cleanup();
}
