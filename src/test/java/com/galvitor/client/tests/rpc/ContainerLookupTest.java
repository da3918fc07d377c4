/*
 * Follows one name through two lookup paths and checks that they agree. The CLDB resolves the root
 * volume's name container to a fileserver, whose port must equal the default fileserver port.
 * "table1" is then looked up in that fileserver under the root fid, and again by a path walk from
 * the client, and both results must carry the same container id. The test relies on "/table1",
 * which DbClientBaseTest.setup creates when it is missing.
 */
package com.galvitor.client.tests.rpc;

import com.galvitor.baseutils.utils.Util;
import com.galvitor.client.impl.Constant;
import com.galvitor.client.impl.Fid;
import com.galvitor.client.impl.clients.MfsClient;
import com.galvitor.fs.cldb.proto.CLDBProto;
import com.galvitor.fs.proto.Fileserver;
import com.galvitor.tests.annotations.ClusterTest;

import org.junit.Assert;
import org.junit.Test;
import org.junit.experimental.categories.Category;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Category(ClusterTest.class)
public class ContainerLookupTest extends DbClientBaseTest {
  private final static Logger logger =
      LoggerFactory.getLogger(ContainerLookupTest.class);

  @Test
  public void testContainerLookup() throws Exception {
    int containerId = Constant.ROOT_VOLUME_NAME_CONTAINER_ID;
    CLDBProto.ContainerLookupResponse cresp = cldb.containerLookup(containerId).join();
    // Only the port of the first container's MServer address is compared, so a different host
    // would still pass.
    int port = Util.getIPAddress(cresp.getContainers(0).getMServer(), false).getPort();
    logger.debug("containerId={}", port);
    Assert.assertEquals(port, Constant.DEFAULT_MAPR_FILESERVER_PORT);

    MfsClient mc = client.getMfsClientFromContainerId(containerId);
    Fileserver.LookupResponse lresp = mc.lookup("table1", client.getRootFid()).join();
    logger.debug("response={}", lresp.getChild().getCinum());

    Fid returnFid = client.doPathWalk("/table1",
        null);
    logger.debug("response={}", returnFid.getInum());
    Assert.assertEquals(lresp.getChild().getCid(), returnFid.getCid());
  }
}
