/*
 * These tests check that malformed cluster lines and service address strings are rejected with the
 * expected exception types. They also check that a ClusterConf written back out as file text
 * parses into the same clusters.
 */
package com.galvitor.client.tests.rpc;

import com.galvitor.client.exceptions.InvalidConfigurationException;
import com.galvitor.client.impl.Cluster;
import com.galvitor.client.impl.ClusterConf;
import com.galvitor.client.impl.rpc.ServiceHosts;
import com.galvitor.tests.BaseTest;
import com.galvitor.tests.annotations.SimpleTest;

import java.io.BufferedReader;
import java.io.StringReader;

import org.junit.Assert;
import org.junit.Test;
import org.junit.experimental.categories.Category;

@Category(SimpleTest.class)
public class ConfigErrorsTest extends BaseTest {

  @Test
  public void testInvalidClusterLines() {
    // The inputs are a name with no host, a host with an empty part before its port, and an option
    // with no host. Each string is also the assertion message, so a failure names the input that
    // got through.
    for (String line : new String[] {"c1", "c1 :7222", "c1 secure=true"}) {
      Assert.assertThrows(line, InvalidConfigurationException.class, () -> Cluster.parseLine(line));
    }
  }

  @Test
  public void testClusterConfFileStringReadsBack() throws Exception {
    ClusterConf cc = ClusterConf.parseClusterConfEntries(new BufferedReader(new StringReader(
        "c1 secure=true h1 h2:1234\nc2 h3:5")));
    ClusterConf back = ClusterConf.parseClusterConfEntries(
        new BufferedReader(new StringReader(cc.asClusterConfFileString())));
    Assert.assertEquals(2, back.getClusters().size());
    // The two lists are compared by their toString forms. The round trip through
    // asClusterConfFileString must therefore keep the cluster order and every field that toString
    // shows, including secure=true and ports that differ from the default, such as h2:1234 and
    // h3:5.
    Assert.assertEquals(cc.getClusters().toString(), back.getClusters().toString());
  }

  @Test
  public void testInvalidServiceAddresses() {
    // The three inputs are a host with two port separators, a list that starts with an empty
    // entry, and a host name containing an underscore.
    for (String addresses : new String[] {"a:1:2", ",a:1", "a_b:1"}) {
      Assert.assertThrows(addresses, IllegalArgumentException.class, () -> ServiceHosts.parseFrom(addresses));
    }
  }
}
