/*
 * Holds client-wide constants: the MAPR_HOME variable name, cache sizes and lifetimes, row-key
 * bounds, and two tuning values read from environment variables. The static initializer reads the
 * environment values once, when the class loads, and uses their defaults when a variable is unset.
 */
package com.galvitor.client.impl;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Constants used in the mapr client java package.
 */
public class Constant {

    public static final String ENV_MAPR_HOME = "MAPR_HOME";
    public static final String ROOT_VOLUME_NAME = "mapr.cluster.root";
    public static final int DEFAULT_VOLUME_ROOT_DIR_C_INUM = 16;
    public static final int DEFAULT_VOLUME_ROOT_DIR_UNIQ = 2;
    public static final int ROOT_VOLUME_NAME_CONTAINER_ID = 2049;
    public static final int DEFAULT_MAPR_FILESERVER_PORT = 5660;
    public static final int MAX_TABLETS_PER_LOOKUP = 500;

    public static final String ENV_FLUSH_INTERVAL_MILLISECONDS = "FLUSH_INTERVAL_MILLISECONDS";
    public static final int DEFAULT_FLUSH_INTERVAL_MILLISECONDS = 50;
    /**
     * Assigned in the static initializer below; unlike its neighbours, it is not final.
     */
    public static int FLUSH_INTERVAL_MILLISECONDS;

    public static final String ENV_YCSB_INSERT_SLEEP_MICROSECONDS = "YCSB_INSERT_SLEEP_MICROSECONDS";
    public static final int DEFAULT_YCSB_INSERT_SLEEP_MICROSECONDS = 100;
    public static int YCSB_INSERT_SLEEP_MICROSECONDS;

    static {
      String envVal = System.getenv(ENV_FLUSH_INTERVAL_MILLISECONDS);
      if (envVal != null) {
        // A set but non-numeric value makes parseInt throw NumberFormatException, which fails
        // class initialization so that any later use of Constant errors.
        FLUSH_INTERVAL_MILLISECONDS = Integer.parseInt(envVal);
      } else {
        FLUSH_INTERVAL_MILLISECONDS = DEFAULT_FLUSH_INTERVAL_MILLISECONDS;
      }
      String ycsbsleepEnvVal = System.getenv(ENV_YCSB_INSERT_SLEEP_MICROSECONDS);
      if (ycsbsleepEnvVal != null) {
        YCSB_INSERT_SLEEP_MICROSECONDS = Integer.parseInt(ycsbsleepEnvVal);
      } else {
        YCSB_INSERT_SLEEP_MICROSECONDS = DEFAULT_YCSB_INSERT_SLEEP_MICROSECONDS;
      }
    }

    public static final List<String> EMPTY_PATH = Collections.singletonList(".");

    public static final ByteBuf MIN_ROW_KEY = Unpooled.EMPTY_BUFFER.order(ByteOrder.BIG_ENDIAN);

    public static final ByteBuf MAX_ROW_KEY;
    static {
        // The upper-bound row key is 65536 bytes, all 0xFF. It is built once at class load, and
        // every caller shares that single buffer.
        byte[] maxKey = new byte[65536];
        Arrays.fill(maxKey, (byte) -1);
        MAX_ROW_KEY = Unpooled.wrappedBuffer(maxKey).order(ByteOrder.BIG_ENDIAN);
    }

    /**
     * Each cache is sized at 4096 entries; the matching duration constants below are all 12 * 60 =
     * 720 minutes.
     */
    public static final int FID_CACHE_NUM_ENTRIES = 4096;
    public static final int CID_CACHE_NUM_ENTRIES = 4096;
    public static final int TABLET_MAP_CACHE_NUM_ENTRIES = 4096;
    public static final int SCHEMA_CACHE_NUM_ENTRIES = 4096;

    // 12 hours in minutes
    public static final int FID_CACHE_DURATION_MINS = 12 * 60;
    public static final int CID_CACHE_DURATION_MINS = 12 * 60;
    public static final int TABLET_MAP_CACHE_DURATION_MINS = 12 * 60;
    public static final int SCHEMA_CACHE_DURATION_MINS = 12 * 60;

    public static final int ERANGE = 34;
    public static final int ESTALE = 116;
}
