/*
 * Writes three documents into "/table0" with async insertOrReplace calls and waits for each one,
 * then unlinks the table whether or not the writes succeeded. Nothing checks the stored data: the
 * test passes when every join returns without throwing.
 */
package com.galvitor.client.tests.rpc;

import com.galvitor.client.db.Table;
import com.galvitor.db.impl.MapRDBImpl;
import com.galvitor.fs.proto.Fileserver;
import com.galvitor.tests.annotations.ClusterTest;
import com.stumbleupon.async.Deferred;

import org.junit.Test;
import org.junit.experimental.categories.Category;
import org.ojai.Document;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Category(ClusterTest.class)
public class PutRpcTest extends DbClientBaseTest {
  private final static Logger logger =
      LoggerFactory.getLogger(PutRpcTest.class);


  @Test
  public void testPutRpc() throws Exception {
    Table table = client.createTable("/table0");
    Document doc1 = MapRDBImpl.newDocument()
        .setId("row1")
        .set("name", "John");
    // Age is stored as the string "33", not a number, and row1 has no age field, so the three rows
    // differ in shape.
    Document doc2 = MapRDBImpl.newDocument()
        .setId("row2")
        .set("name", "Jack")
        .set("age", "33");
    Document doc3 = MapRDBImpl.newDocument()
        .setId("row3")
        .set("name", "Harry")
        .set("age", "15");
    // All three puts are issued before any join, so they can be in flight at the same time.
    @SuppressWarnings("unchecked")
    Deferred<? extends Object> presp1 = table.insertOrReplaceAsync(doc1);
    @SuppressWarnings("unchecked")
    Deferred<? extends Object> presp2 = table.insertOrReplaceAsync(doc2);
    @SuppressWarnings("unchecked")
    Deferred<? extends Object> presp3 = table.insertOrReplaceAsync(doc3);
    // If a join throws, the finally block still unlinks "/table0" and logs the status, and the
    // exception then fails the test.
    try {
      presp1.join();
      presp2.join();
      presp3.join();
    } finally {
      Fileserver.UnlinkResponse uresp = client.unlink("/table0");
      logger.debug("Unlink status = {}", uresp.getStatus());
    }
  }
}
