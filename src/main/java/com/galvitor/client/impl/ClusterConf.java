/*
 * Finds and parses mapr-clusters.conf into an ordered, immutable list of Cluster entries, one per
 * non-blank, non-comment line, and hands callers the first entry as the default cluster.
 * getClusterConf() looks for the file under MAPR_HOME or a platform fallback directory. When the
 * file is absent or holds no entries, it returns a shared single-cluster configuration that points
 * at the built-in default cluster. The overloads that take addresses skip the file and wrap one
 * Cluster built from their arguments. asClusterConfFileString writes the list back in the file's
 * line format.
 */
package com.galvitor.client.impl;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.ImmutableList;
import com.galvitor.client.exceptions.InvalidConfigurationException;
import com.galvitor.utils.OSInfo;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ClusterConf {

    private static final Logger logger = LoggerFactory.getLogger(ClusterConf.class);

    /**
     * Shared fallback returned when no usable conf file exists; it holds exactly one cluster, so
     * getDefaultCluster always finds an entry.
     */
    private static final ClusterConf DEFAULT_CLUSTER_CONF = new ClusterConf(Cluster.DEFAULT_CLUSTER);

    private static final String CLUSTER_CONF_FILE_NAME = "/conf/mapr-clusters.conf";

    private final List<Cluster> clusters;

    private ClusterConf(Cluster cluster) {
        this.clusters = ImmutableList.of(cluster);
    }

    private ClusterConf(List<Cluster> clusters) {
        this.clusters = clusters;
    }

    public List<Cluster> getClusters() {
        return clusters;
    }

    /**
     * Parses mapr-clusters.conf entries, skipping blank lines and '#' comments.
     *
     * @param br reader to read mapr-clusters.con entries from.
     * @return ClusterConf object, or null if no entries were found.
     * @throws IOException
     */
    @VisibleForTesting
    public static ClusterConf parseClusterConfEntries(BufferedReader br) throws IOException {
        final ImmutableList.Builder<Cluster> builder = ImmutableList.builder();
        String line;
        while ((line = br.readLine()) != null) {
            // Collapsing whitespace runs to single spaces lets Cluster.parseLine split on one
            // space; e.g. "\tmy.cluster   secure=true  h1:7222" becomes "my.cluster secure=true
            // h1:7222".
            line = line.replaceAll("\\s+", " ").trim();
            if (line.length() == 0 || line.charAt(0) == '#') {
                continue;
            }
            // A malformed line makes parseLine throw InvalidConfigurationException, which aborts
            // the whole parse rather than skipping that line.
            builder.add(Cluster.parseLine(line));
        }
        List<Cluster> clusterList = builder.build();
        // Returning null for input that is all blank or comment lines lets getClusterConf
        // substitute the default configuration.
        return (clusterList.size() == 0) ? null : new ClusterConf(clusterList);
    }

    public static ClusterConf getClusterConf() {
        // With MAPR_HOME unset, the directory depends on the OS name, and the conf path is always
        // that directory plus "/conf/mapr-clusters.conf".
        String maprHome = System.getenv(Constant.ENV_MAPR_HOME);
        if (maprHome == null) {
            if (OSInfo.getOSName().equals("Windows")) {
                maprHome = "C:/opt/mapr";
            } else {
                maprHome = "/opt/mapr";
            }
        }

        File clusterConfFile = new File(maprHome + CLUSTER_CONF_FILE_NAME);
        if (!clusterConfFile.exists() || !clusterConfFile.isFile()) {
            logger.debug(clusterConfFile.getAbsolutePath() + "not found or is not a regular file");
            return DEFAULT_CLUSTER_CONF;
        }

        try (BufferedReader br = new BufferedReader(new FileReader(clusterConfFile))) {
            ClusterConf cc = parseClusterConfEntries(br);
            // A file that exists but has no entries is treated like a missing file.
            return (cc == null) ? DEFAULT_CLUSTER_CONF : cc;
        } catch (IOException e) {
            // Read failures are rethrown unchecked, as the configuration exception, so callers do
            // not have to handle IOException.
            throw new InvalidConfigurationException(e);
        }
    }

    public static ClusterConf getClusterConf(String serviceAddresses) {
        return new ClusterConf(new Cluster(serviceAddresses));
    }

    public static ClusterConf getClusterConf(String clusterName, String serviceAddresses) {
        return new ClusterConf(new Cluster(clusterName, serviceAddresses, false));
    }

    public static ClusterConf getClusterConf(String clusterName, String serviceAddresses, boolean isSecure) {
        return new ClusterConf(new Cluster(clusterName, serviceAddresses, isSecure));
    }

    /**
     * Returns the default cluster configured using the cluster conf list,
     * which is the first one.
     *
     * @return Cluster
     */
    public Cluster getDefaultCluster() {
        // Every instance holds at least one cluster, because parseClusterConfEntries returns null
        // instead of an empty list, so index 0 exists; with a file, it is the first entry line.
        return clusters.get(0);
    }

    /**
     * Represent this object in mapr-clusters.conf file format.
     *
     * @return String version of this object
     */
    public String asClusterConfFileString() {
        final StringBuilder sb = new StringBuilder();
        for (Cluster cluster : clusters) {
            sb.append(cluster.asClusterConfFileString()).append('\n');
        }
        return sb.toString();
    }

    @Override
    public String toString() {
        return "{\"clusters\":" + clusters + '}';
    }
}
