/*
 * Unit checks, needing no cluster, for ServiceHosts.parseFrom and for HostAndPort equality.
 * parseFrom splits a semicolon-separated "host:port" string into HostAndPort entries and keeps
 * them in input order.
 */
package com.galvitor.client.tests.rpc;

import com.galvitor.client.impl.rpc.HostAndPort;
import com.galvitor.client.impl.rpc.ServiceHosts;
import com.galvitor.tests.BaseTest;
import com.galvitor.tests.annotations.SimpleTest;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.Assert;
import org.junit.Test;
import org.junit.experimental.categories.Category;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Category(SimpleTest.class)
public class ServiceHostsTest extends BaseTest {
  private final static Logger logger = LoggerFactory.getLogger(ServiceHostsTest.class);

  @Test
  public void testServiceHostsParseFrom() {
    // The space after the semicolon must not become part of the second host name, since "xyz" is
    // expected exactly.
    ServiceHosts serviceHosts = ServiceHosts.parseFrom("abc:214; xyz:1024");
    List<HostAndPort> hostList = serviceHosts.getHostList();
    logger.info(hostList.toString());
    Assert.assertEquals(2, hostList.size());
    
    HostAndPort host = hostList.get(0);
    Assert.assertEquals("abc", host.getHost());
    Assert.assertEquals(214, host.getPort());
    
    host = hostList.get(1);
    Assert.assertEquals("xyz", host.getHost());
    Assert.assertEquals(1024, host.getPort());
    
    // A trailing "; " yields no extra entry, dotted names stay whole, and ports 0 and 65535, the
    // two ends of the TCP port range, parse unchanged.
    serviceHosts = ServiceHosts.parseFrom("abc.pq.rst:0; xyz.qa:65535; ");
    hostList = serviceHosts.getHostList();
    logger.debug(hostList.toString());
    Assert.assertEquals(2, hostList.size());
    
    host = hostList.get(0);
    Assert.assertEquals("abc.pq.rst", host.getHost());
    Assert.assertEquals(0, host.getPort());
    
    host = hostList.get(1);
    Assert.assertEquals("xyz.qa", host.getHost());
    Assert.assertEquals(65535, host.getPort());
  }

  @Test
  public void testEqualHostsFoundInHashSet() {
    // The HashSet finds the separately built HostAndPort only if equals and hashCode both depend
    // on host and port, so this fails if either one goes by object identity.
    Set<HostAndPort> hosts = new HashSet<>(ServiceHosts.parseFrom("127.0.0.1:7222").getHostList());
    Assert.assertTrue(hosts.contains(new HostAndPort("127.0.0.1", 7222)));
  }
}
