/*
 * Reads the RPC thread counts, a connection timeout in milliseconds and an epoll switch from JVM
 * system properties once, when the class loads, and exposes them through static getters. Each
 * value falls back to its default when its property is unset, and because the fields are final,
 * properties set after loading have no effect.
 */
package com.galvitor.client;

import io.netty.util.internal.SystemPropertyUtil;

import java.util.Locale;

/**
 * Settings used by client library.
 */
public class Config {

    private static final String RPC_CLIENT_NUM_THREADS_PROP = "mapr.rpc.client.num.threads";
    private static final int RPC_CLIENT_NUM_THREADS_DEFAULT = 16;
    private static final int RPC_CLIENT_NUM_THREADS;

    private static final String RPC_SERVER_NUM_THREADS_PROP = "mapr.rpc.server.num.threads";
    private static final int RPC_SERVER_NUM_THREADS_DEFAULT = 4;
    private static final int RPC_SERVER_NUM_THREADS;

    private static final String USE_EPOLL_PROP = "mapr.rpc.use.epoll";
    private static final boolean USE_EPOLL_DEFAULT = true;
    private static final boolean USE_EPOLL;

    private static final String RPC_CONNECTION_TIMEOUT_PROP = "mapr.rpc.connection.timeout";
    private static final int RPC_CONNECTION_TIMEOUT_MS_DEFAULT = 100;
    private static final int RPC_CONNECTION_TIMEOUT_MS;


    static {
        // The OS name is lowercased with a fixed locale and trimmed, so the "linux" prefix test
        // does not depend on the default locale or on stray spaces.
        final String name = SystemPropertyUtil.get("os.name").toLowerCase(Locale.US).trim();
        // Epoll is on only on Linux and only when the property is unset or true; on any other OS
        // the property is ignored and the result is false.
        USE_EPOLL =
            name.startsWith("linux") &&
                SystemPropertyUtil.getBoolean(USE_EPOLL_PROP, USE_EPOLL_DEFAULT);
        RPC_CLIENT_NUM_THREADS =
            SystemPropertyUtil.getInt(RPC_CLIENT_NUM_THREADS_PROP, RPC_CLIENT_NUM_THREADS_DEFAULT);
        RPC_SERVER_NUM_THREADS =
            SystemPropertyUtil.getInt(RPC_SERVER_NUM_THREADS_PROP, RPC_SERVER_NUM_THREADS_DEFAULT);
        RPC_CONNECTION_TIMEOUT_MS =
            SystemPropertyUtil.getInt(RPC_CONNECTION_TIMEOUT_PROP, RPC_CONNECTION_TIMEOUT_MS_DEFAULT);
    }


    public static int getRpcClientNumThreads() {
        return RPC_CLIENT_NUM_THREADS;
    }

    public static int getRpcServerNumThreads() {
        return RPC_SERVER_NUM_THREADS;
    }

    public static boolean isUseEpoll() {
        return USE_EPOLL;
    }

    public static int getRpcConnectionTimeoutMs() {
        return RPC_CONNECTION_TIMEOUT_MS;
    }
}
