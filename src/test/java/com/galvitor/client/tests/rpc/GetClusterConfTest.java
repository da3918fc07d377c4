/*
 * Feeds a multi-line cluster configuration text through ClusterConf.parseClusterConfEntries and
 * checks each parsed cluster's name, secure flag and CLDB host list, then builds a configuration
 * from a single host:port string with ClusterConf.getClusterConf. Each check indexes into
 * getClusters() and getHostList() by position, so the checks also depend on entries keeping the
 * order they have in the input. No cluster is started; only the parsing is exercised.
 */
package com.galvitor.client.tests.rpc;

import com.galvitor.client.impl.Cluster;
import com.galvitor.client.impl.ClusterConf;
import com.galvitor.client.impl.rpc.HostAndPort;
import com.galvitor.tests.BaseTest;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;

import org.junit.Assert;
import org.junit.Test;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GetClusterConfTest extends BaseTest {
    private final static Logger logger =
            LoggerFactory.getLogger(GetClusterConfTest.class);

    @Test
    public void testGetClusterConf() throws IOException {
        // Fields may be split by runs of spaces or tabs. The blank line and the '#' line yield no
        // cluster, so my.cluster1.com is the second entry.
        String str = "my.cluster.com   secure=false   192.168.1.1   203.0.113.2:4444\n\n" + "#cluster2 secure=true\t\t10.10.10.4:2555"
                + "\n" + "my.cluster1.com   secure=true       clusters.example:0 cluster1.example:5555";
        // The reader wraps the in-memory string, so parseClusterConfEntries reads its lines as it
        // would from a file.
        BufferedReader br = new BufferedReader(new StringReader(str));

        ClusterConf cc = ClusterConf.parseClusterConfEntries(br);
        logger.debug("ClusterConf: \n{}", cc.asClusterConfFileString());
        Assert.assertEquals(cc.getClusters().get(0).getClusterName(), "my.cluster.com");
        Assert.assertEquals(false, cc.getClusters().get(0).isSecure());
        Assert.assertEquals(cc.getClusters().get(0).getCldbHosts().getHostList().get(0).getHost(), "192.168.1.1");
        // A host given without a port gets 7222.
        Assert.assertEquals(cc.getClusters().get(0).getCldbHosts().getHostList().get(0).getPort(), 7222);
        Assert.assertEquals(cc.getClusters().get(0).getCldbHosts().getHostList().get(1).getHost(), "203.0.113.2");
        Assert.assertEquals(cc.getClusters().get(0).getCldbHosts().getHostList().get(1).getPort(), 4444);
        Assert.assertEquals(cc.getClusters().get(1).getClusterName(), "my.cluster1.com");
        Assert.assertEquals(true, cc.getClusters().get(1).isSecure());
        Assert.assertEquals(cc.getClusters().get(1).getCldbHosts().getHostList().get(0).getHost(), "clusters.example");
        // An explicit port 0 is kept as 0 rather than replaced by 7222.
        Assert.assertEquals(cc.getClusters().get(1).getCldbHosts().getHostList().get(0).getPort(), 0);
        // Hosts keep their input order, so cluster1.example with port 5555 is the second entry.
        Assert.assertEquals(cc.getClusters().get(1).getCldbHosts().getHostList().get(1).getHost(), "cluster1.example");
        Assert.assertEquals(cc.getClusters().get(1).getCldbHosts().getHostList().get(1).getPort(), 5555);

        // A bare host:port string builds a single non-secure cluster named "default".
        cc = ClusterConf.getClusterConf("localhost:7222");
        // The rendered file string is only logged, so its text is not checked.
        logger.debug("ClusterConf: \n{}", cc.asClusterConfFileString());
        Assert.assertEquals(cc.getClusters().get(0).getClusterName(), "default");
        Assert.assertEquals(false, cc.getClusters().get(0).isSecure());
        Assert.assertEquals(cc.getClusters().get(0).getCldbHosts().getHostList().get(0).getHost(), "localhost");
        // The 7222 here is written in the input string, so this check does not exercise the
        // default port.
        Assert.assertEquals(cc.getClusters().get(0).getCldbHosts().getHostList().get(0).getPort(), 7222);

    }
}
