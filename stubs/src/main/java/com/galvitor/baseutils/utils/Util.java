package com.galvitor.baseutils.utils;

import com.galvitor.fs.proto.Common;

/**
 * Stand-in for an outside library's server helpers: the member the client's callers use.
 */
public final class Util {
    private Util() {
    }

    /**
     * The server's first address. The flag is the caller's choice between address kinds, of which
     * this stand-in knows one.
     */
    public static Common.IPAddress getIPAddress(Common.Server server, boolean secondary) {
        return server.getIps(0);
    }
}
