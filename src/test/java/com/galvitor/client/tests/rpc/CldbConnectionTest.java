/*
 * Checks that the CLDB client inherited from DbClientBaseTest can reach the cluster. It asks for
 * the master, logs the reply's fields and requires only that the isMaster field is present, not
 * that it is true.
 */
package com.galvitor.client.tests.rpc;

import com.galvitor.fs.cldb.proto.CLDBProto;
import com.galvitor.tests.annotations.ClusterTest;

import org.junit.Assert;
import org.junit.Test;
import org.junit.experimental.categories.Category;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Category(ClusterTest.class)
public class CldbConnectionTest extends DbClientBaseTest {
  private final static Logger logger =
      LoggerFactory.getLogger(CldbConnectionTest.class);


  @Test
  public void testCldbConnection() throws Exception {
    // join() blocks until the Deferred completes and rethrows its failure, so an RPC error fails
    // the test here.
    CLDBProto.isCLDBMasterResponse resp = cldb.getCLDBMaster().join();
    logger.debug("getIsMaster={}, getCurrentMaster={}, "
            + "getStatus={}, getZkconnect={}",
        resp.getIsMaster(), resp.getCurrentMaster(),
        resp.getStatus(), resp.getZkconnect());
    Assert.assertTrue(resp.hasIsMaster());

  }
}
