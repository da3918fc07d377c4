package com.galvitor.client.tests.rpc;

import com.galvitor.client.impl.Constant;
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
    CLDBProto.ContainerRootLookupResponse cresp = cldb.containerRootLookup(Constant.ROOT_VOLUME_NAME).join();
    // join() waits for the lookup's reply before the container id is read from it.
    int containerId = cresp.getContainer().getContainerId();
    logger.debug("containerId={}", containerId);
    // ContainerLookupTest looks up this same id.
    Assert.assertEquals(containerId, Constant.ROOT_VOLUME_NAME_CONTAINER_ID);
  }
}
