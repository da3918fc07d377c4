package com.galvitor.client.tests.rpc;

import com.galvitor.fs.cldb.proto.CLDBProto;
import com.galvitor.tests.annotations.ClusterTest;

import org.junit.Assert;
import org.junit.Test;
import org.junit.experimental.categories.Category;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Category(ClusterTest.class)
public class ContainerRootLookupTest extends DbClientBaseTest {
  private final static Logger logger =
      LoggerFactory.getLogger(ContainerRootLookupTest.class);


  @Test
  public void testContainerRootLookup() throws Exception {
    // Looks the root container up by volume name rather than by id.
    CLDBProto.ContainerRootLookupResponse cresp = cldb.containerRootLookup("mapr.cluster.root").join();
    int containerId = cresp.getContainer().getContainerId();
    logger.debug("containerId={}", containerId);
    // ContainerLookupTest hardcodes this id, so both tests change together.
    Assert.assertEquals(containerId, 2049);
  }
}
