package com.galvitor.client;

import com.galvitor.client.impl.ClusterConf;
import com.galvitor.client.impl.MapRClient;

/**
 * A non-instantiable factory for creating instances of {@link com.galvitor.client.Connection} interface.
 * The {@link com.galvitor.client.Connection} implementations are toughly thread safe.
 * <p>
 * The configuration of the connection is read from 'mapr-clusters.conf' file. The default path for mapr-clusters.conf
 * is <code>$MAPR_HOME/conf/mapr-clusters.conf</code>.
 */
public final class ConnectionFactory {

    /**
     * Create a connection to the default cluster configured in mapr-clusters.conf.
     *
     * @return Connection object
     */
    public static Connection getConnection() {
        // If the conf file is missing or has no entries, this is a single non-secure cluster at
        // localhost:7222. Otherwise it is the first cluster listed in the file.
        final ClusterConf clusterConf = ClusterConf.getClusterConf();
        return new MapRClient(clusterConf.getDefaultCluster());
    }

    /**
     * Create a connection using the config.
     *
     * @param cldbQuorum is a comma separated list of hostandport configured for the cldb nodes.
     *                   for ex 10.10.10.10:3400,10.10.10.11:3400
     * @return Connection object
     */
    public static Connection getConnection(String cldbQuorum) {
        // The quorum string becomes one cluster named "default" with security off.
        // mapr-clusters.conf is not read.
        final ClusterConf clusterConf = ClusterConf.getClusterConf(cldbQuorum);
        return new MapRClient(clusterConf.getDefaultCluster());
    }
}
