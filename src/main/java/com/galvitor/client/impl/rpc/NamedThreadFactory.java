package com.galvitor.client.impl.rpc;

import io.netty.util.concurrent.FastThreadLocalThread;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Names each new event loop thread with the prefix and a number from 1, e.g. "MapRRpcClient-1".
 */
class NamedThreadFactory implements ThreadFactory {
    private final String prefix;
    private final AtomicInteger nextThreadId = new AtomicInteger(0);

    NamedThreadFactory(String prefix) {
        this.prefix = prefix;
    }

    @Override
    public Thread newThread(Runnable runnable) {
        return new FastThreadLocalThread(runnable, prefix + nextThreadId.incrementAndGet());
    }
}
