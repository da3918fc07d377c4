/*
 * These tests drive table work against a live cluster through the client and cldb fields inherited
 * from DbClientBaseTest. They cover puts through Table and through submitPutReq, creating tables
 * and column families, unlink, and reading attributes, families and tablets. They also cover how
 * the client matches replies to requests, how stop flushes queued puts, first puts made from many
 * threads at once, requests on a closed connection, and a quorum whose first address refuses
 * connections. Several tests expect /table1 to exist already as a JSON table with one family,
 * default, with id 1, and one tablet.
 */
package com.galvitor.client.tests.rpc;

import com.galvitor.client.ConnectionFactory;
import com.galvitor.client.db.Table;
import com.galvitor.client.exceptions.MapRClientException;
import com.galvitor.client.impl.Fid;
import com.galvitor.client.impl.MapRClient;
import com.galvitor.client.impl.clients.MfsClient;
import com.galvitor.db.impl.IdCodec;
import com.galvitor.db.impl.MapRDBImpl;
import com.galvitor.db.rowcol.RowcolCodec;
import com.galvitor.fs.cldb.proto.CLDBProto;
import com.galvitor.fs.proto.Dbserver;
import com.galvitor.fs.proto.Fileserver;
import com.galvitor.tests.annotations.ClusterTest;
import com.stumbleupon.async.Deferred;
import com.stumbleupon.async.TimeoutException;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CyclicBarrier;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.junit.Assert;
import org.junit.Test;
import org.junit.experimental.categories.Category;
import org.ojai.Document;

@Category(ClusterTest.class)
public class TableJobsTest extends DbClientBaseTest {

  @Test
  public void testGetTable() throws Exception {
    // getTable throws MapRClientException for a path that does not exist, as the last assertion
    // shows, so /table1 must be in place before this test runs.
    Table table = client.getTable("/table1");
    Dbserver.PutResponse resp = (Dbserver.PutResponse) table.insertOrReplaceAsync(
        MapRDBImpl.newDocument().setId("row9").set("name", "Ann")).join();
    Assert.assertEquals(0, resp.getStatus());
    // A second put to the same row before a flush replaces the first, and both complete.
    Deferred<? extends Object> first = table.insertOrReplaceAsync(MapRDBImpl.newDocument().setId("row9").set("name", "Al"));
    table.insertOrReplaceAsync(MapRDBImpl.newDocument().setId("row9").set("name", "Bea")).join(5000);
    // first is joined only after the second put to row9 has completed. This checks that an earlier
    // queued put for the same row still gets its own reply and status 0. The argument 5000 is the
    // join timeout in milliseconds.
    Assert.assertEquals(0, ((Dbserver.PutResponse) first.join(5000)).getStatus());
    Assert.assertThrows(MapRClientException.class, () -> client.getTable("/no/such/table"));
  }

  @Test
  public void testFlushedPutReleasesItsBuffers() throws Exception {
    // doPathWalk with a null second argument resolves /table1 to the table's Fid, which
    // submitPutReq then needs.
    Fid tableFid = client.doPathWalk("/table1", null);
    ByteBuf rowKey = Unpooled.wrappedBuffer(IdCodec.encode("row8"));
    ByteBuf rowValue = Unpooled.wrappedBuffer(RowcolCodec.encode(MapRDBImpl.newDocument().setId("row8")));
    client.submitPutReq(tableFid, "default", rowKey, rowValue).join();
    // Once the put's reply has arrived, the value buffer's reference count must be 0, which shows
    // the client released it. The key buffer's count is not checked.
    Assert.assertEquals(0, rowValue.refCnt());
  }

  @Test
  public void testPutToSecondColumnFamily() throws Exception {
    Fid rootFid = client.getRootFid();
    MfsClient mc = client.getMfsClientFromContainerId(rootFid.getCid());
    // table4 is created through the MfsClient of the root container's server rather than through
    // createTable, so that a second family can be added before the table is opened.
    Fid tableFid = new Fid(mc.tableCreate("table4", rootFid, true).join().getChild());
    mc.columnFamilyCreate("default", tableFid).join();
    mc.columnFamilyCreate("second", tableFid).join();
    client.getTable("/table4");
    Dbserver.PutResponse resp = client.submitPutReq(tableFid, "second",
        Unpooled.wrappedBuffer(IdCodec.encode("row1")), Unpooled.wrappedBuffer(new byte[] {'1'})).join();
    Assert.assertEquals(0, resp.getStatus());
  }

  @Test
  public void testUnlink() throws Exception {
    client.createTable("/table2");
    // The first unlink returns status 0. The second unlink of the same path must report a non-zero
    // status instead of throwing.
    Assert.assertEquals(0, client.unlink("/table2").getStatus());
    Assert.assertThrows(MapRClientException.class, () -> client.getTable("/table2"));
    Assert.assertNotEquals(0, client.unlink("/table2").getStatus());
  }

  @Test
  public void testStopFlushesQueuedPuts() throws Exception {
    // A separate client is used so that stopping it does not end the shared client that the other
    // tests rely on.
    MapRClient ownClient = (MapRClient) ConnectionFactory.getConnection();
    ownClient.start();
    Deferred<? extends Object> put = ownClient.createTable("/table3")
        .insertOrReplaceAsync(MapRDBImpl.newDocument().setId("row1").set("name", "Bo"));
    ownClient.stop();
    // stop() must have flushed the put and seen its reply before it returned.
    Assert.assertEquals(0, ((Dbserver.PutResponse) put.join(1)).getStatus());
  }

  @Test
  public void testFirstPutsFromManyThreadsAllFlush() throws Exception {
    // Threads that put to a new tablet at the same moment must all reach the queue that is flushed.
    ExecutorService pool = Executors.newFixedThreadPool(8);
    try {
      // Each of the ten rounds uses a new table, so the eight puts in that round are the first
      // ones its tablet receives.
      for (int t = 0; t < 10; t++) {
        Table table = client.createTable("/concurrent" + t);
        // The barrier has 8 parties, which matches the 8 pool threads, so all eight callables wait
        // at await and then put together. With fewer threads than parties, invokeAll would never
        // return.
        CyclicBarrier barrier = new CyclicBarrier(8);
        List<Callable<Deferred<? extends Object>>> puts = new ArrayList<>();
        for (int i = 0; i < 8; i++) {
          Document doc = MapRDBImpl.newDocument().setId("row" + i).set("name", "Cy");
          puts.add(() -> {
            barrier.await();
            return table.insertOrReplaceAsync(doc);
          });
        }
        for (Future<Deferred<? extends Object>> put : pool.invokeAll(puts)) {
          // put.get() gives the Deferred returned by insertOrReplaceAsync. join(5000) throws if
          // that put was not flushed and answered within 5 seconds, and that fails the test.
          put.get().join(5000);
        }
      }
    } finally {
      // The pool is shut down in finally so its threads do not outlive the test when a round
      // fails.
      pool.shutdown();
    }
  }

  @Test
  public void testTableAttributesFamiliesAndTablets() throws Exception {
    Fid tableFid = client.doPathWalk("/table1", null);

    Fileserver.GetattrResponse attr = client.getAttr(tableFid);
    Assert.assertEquals(0, attr.getStatus());
    Assert.assertEquals(Fileserver.FileType.FTTable, attr.getType());
    Assert.assertTrue(attr.getTableAttr().getJson());

    Dbserver.ColumnFamilyScanResponse families = client.columnFamilyScan(tableFid);
    Assert.assertEquals(1, families.getCfAttrListCount());
    Assert.assertEquals("default", families.getCfAttrList(0).getSchFamily().getName());
    Assert.assertEquals(1, families.getCfAttrList(0).getSchFamily().getId());

    // Only one tablet is expected, so the single descriptor returned for key row1 must be that
    // tablet, and its start key must be empty.
    Dbserver.TabletLookupResponse tablets = client.lookupTablet("row1", tableFid, 10);
    Assert.assertEquals(1, tablets.getNumTotalTablets());
    Assert.assertEquals(1, tablets.getDescCount());
    Assert.assertTrue(tablets.getDesc(0).getStartKey().isEmpty());
  }

  @Test
  public void testEveryReplyReachesItsRequest() throws Exception {
    // A reply can come back before send() returns; each must still complete its own Deferred.
    for (int i = 0; i < 3000; i++) {
      // The test makes 3000 sequential round trips to the CLDB. Each join must see the response to
      // its own request within 5 seconds, so a reply that goes astray shows up as a timeout.
      Assert.assertTrue(cldb.getCLDBMaster().join(5000).getIsMaster());
    }
  }

  @Test
  public void testRequestOnClosedConnectionFails() throws Exception {
    Fid rootFid = client.getRootFid();
    // A second MfsClient to the same server is started and then stopped at once, so it has no open
    // connection when the lookup is sent.
    MfsClient mc = new MfsClient(client, client.getMfsClientFromContainerId(rootFid.getCid()).getMfsServer(), false);
    mc.start();
    mc.stop();
    // The request cannot be written, so its Deferred must fail instead of waiting for a reply.
    Deferred<Fileserver.LookupResponse> lookup = mc.lookup("table1", rootFid);
    Exception e = Assert.assertThrows(Exception.class, () -> lookup.join(5000));
    // Any exception is accepted except a TimeoutException, which would mean the Deferred was left
    // waiting until join gave up.
    Assert.assertFalse(e instanceof TimeoutException);
  }

  @Test
  public void testQuorumWithClosedPortFirst() throws Exception {
    int closedPort;
    // Binding port 0 and then closing the socket gives a port where nothing is listening, so the
    // first quorum address refuses connections.
    try (ServerSocket socket = new ServerSocket(0)) {
      closedPort = socket.getLocalPort();
    }
    MapRClient quorumClient =
        (MapRClient) ConnectionFactory.getConnection("127.0.0.1:" + closedPort + ",127.0.0.1:7222");
    quorumClient.start();
    try {
      // A reply here shows the CLDB client moved on to the second address after the first one
      // refused the connection.
      CLDBProto.isCLDBMasterResponse resp = quorumClient.getCldbClient().getCLDBMaster().join();
      Assert.assertTrue(resp.getIsMaster());
    } finally {
      // The client is stopped in finally so that its connections and threads are released even
      // when the assertion fails.
      quorumClient.stop();
    }
  }
}
