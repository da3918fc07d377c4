package com.galvitor.client.impl;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.galvitor.client.exceptions.InvalidConfigurationException;
import com.galvitor.client.impl.rpc.HostAndPort;
import com.galvitor.client.impl.rpc.ServiceHosts;

import java.util.List;

/**
 * Represents a MapR cluster.
 * It contains configuration information about a cluster.
 */
public class Cluster {

    private static final int DEFAULT_CLDB_PORT = 7222;
    private static final String DEFAULT_CLDB_ADDRESS = "localhost:" + DEFAULT_CLDB_PORT;
    private static final String DEFAULT_CLUSTER_NAME = "default";

    /**
     * Named "default", not secure, with one CLDB at localhost:7222. ClusterConf returns it when no
     * usable conf file exists.
     */
    static final Cluster DEFAULT_CLUSTER = new Cluster(DEFAULT_CLDB_ADDRESS);

    private final boolean isSecure;

    /**
     * Logical name of the Cluster.
     */
    private final String clusterName;

    /**
     * CLDB nodes list.
     */
    private final ServiceHosts cldbHosts;

    /**
     * Construct using this method to connect to the cluster with default cluster name.
     *
     * @param serviceAddresses the service address as comma separated list of host and port pairs
     *                         for ex: 10.10.10.10:5660,10.10.10.11:5650
     */
    public Cluster(String serviceAddresses) {
        this(DEFAULT_CLUSTER_NAME, serviceAddresses, false);
    }

    /**
     * @param clusterName      the name of the cluster.
     * @param serviceAddresses the service address as comma separated list of host and port pairs
     *                         for ex: 10.10.10.10:5660,10.10.10.11:5650
     */
    public Cluster(String clusterName, String serviceAddresses, boolean isSecure) {
        this(clusterName, ServiceHosts.parseFrom(serviceAddresses), isSecure);
    }

    public Cluster(String clusterName, ServiceHosts serviceAddresses, boolean isSecure) {
        this.clusterName = clusterName;
        this.cldbHosts = serviceAddresses;
        this.isSecure = isSecure;
    }

    public boolean isSecure() {
        return isSecure;
    }

    public String getClusterName() {
        return clusterName;
    }

    public ServiceHosts getCldbHosts() {
        return cldbHosts;
    }

    /**
     * Parses a line of mapr-clusters.conf.
     *
     * @param clusterLine the line of mapr-clusters.conf to parse
     * @return Cluster
     */
    public static Cluster parseLine(String clusterLine) {
        Preconditions.checkNotNull(clusterLine);

        // The split is on a single space. ClusterConf collapses whitespace first. A direct caller
        // passing double spaces gets an empty token, which fails the host check below.
        final String[] tokens =  clusterLine.split(" ");
        // A line needs at least a cluster name and one more token.
        if (tokens.length < 2) {
            throw new InvalidConfigurationException("Invalid cluster line: " + clusterLine);
        }

        final String clusterNamePart =  tokens[0];

        int hostTokenIdx = 1;

        boolean isSecure = false;
        // The optional second token is the security flag. Only the exact suffix "=true" enables
        // it, so "secure=yes" means false. The token is consumed either way.
        if (tokens[1].startsWith("secure=")) {
            if (tokens[1].endsWith("=true")) {
                isSecure = true;
            }
            hostTokenIdx = 2;
        }

        final ImmutableList.Builder<HostAndPort> builder = ImmutableList.builder();

        while (hostTokenIdx < tokens.length) {
            final String cldbHostAndPort = tokens[hostTokenIdx];
            final String[] parts = cldbHostAndPort.split(":");
            final String host = parts[0];
            // Rejects ":7222" and "a:b:c". Any address containing more than one colon is refused.
            if (host.equals("") || parts.length > 2) {
                throw new InvalidConfigurationException("Invalid CLDB host address string: " + cldbHostAndPort);
            }
            // A missing port defaults to 7222, so "node1" becomes node1:7222. A non-numeric port
            // throws NumberFormatException, not InvalidConfigurationException.
            int port = (parts.length == 1) ? DEFAULT_CLDB_PORT : Integer.valueOf(parts[1].trim());
            builder.add(new HostAndPort(host, port));

            hostTokenIdx++;
        }
        final List<HostAndPort> hostAndPortList = builder.build();
        // Reached when the line holds only a name and a secure flag, e.g. "c1 secure=true".
        if (hostAndPortList.size() == 0) {
            throw new InvalidConfigurationException("No addresses specified for the cluster: " + clusterNamePart);
        }
        return new Cluster(clusterNamePart, ServiceHosts.createServiceHosts(hostAndPortList), isSecure);
    }

    /**
     * Represent this in mapr-clusters.conf file format.
     *
     * @return String version of this object
     */
    public String asClusterConfFileString() {
        final StringBuilder sb = new StringBuilder();
        sb.append(clusterName).append(' ');
        // The secure flag and every port are written explicitly, e.g. "c1 secure=false
        // node1:7222". parseLine reads this back to an equal configuration.
        sb.append("secure=").append(isSecure);
        for (HostAndPort hostAndPort : cldbHosts) {
            sb.append(' ').append(hostAndPort.getHost()).append(':').append(hostAndPort.getPort());
        }
        return sb.toString();
    }

    @Override
    public String toString() {
        return "{"
            + "\"isSecure\":" + isSecure
            + ", \"clusterName\":\"" + clusterName + '"'
            + ", \"cldbHosts\":" + cldbHosts
            + '}';
    }
}
