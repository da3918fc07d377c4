package com.galvitor.utils;

import java.util.Locale;

/**
 * Stand-in for an outside library's operating system probe: the member the client calls.
 */
public final class OSInfo {
    private OSInfo() {
    }

    /**
     * "Windows", "Linux", "Mac" or "SunOS" from the os.name property; any other name as it is.
     */
    public static String getOSName() {
        final String name = System.getProperty("os.name", "");
        final String lower = name.toLowerCase(Locale.US);
        if (lower.startsWith("windows")) {
            return "Windows";
        } else if (lower.startsWith("linux")) {
            return "Linux";
        } else if (lower.startsWith("mac")) {
            return "Mac";
        } else if (lower.startsWith("sunos")) {
            return "SunOS";
        }
        return name;
    }
}
