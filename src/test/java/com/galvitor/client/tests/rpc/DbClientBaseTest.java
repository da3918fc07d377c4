package com.galvitor.client.tests.rpc;

import com.galvitor.client.ConnectionFactory;
import com.galvitor.client.impl.MapRClient;
import com.galvitor.client.impl.clients.CldbClient;
import com.galvitor.tests.BaseTest;

import org.junit.AfterClass;
import org.junit.BeforeClass;

public class DbClientBaseTest extends BaseTest {

  /**
   * Static, so one started client serves every test in a subclass; it is stopped once after them
   * all.
   */
  protected static MapRClient client;
  protected static CldbClient cldb;

  @BeforeClass
  public static void setup() {
    client = (MapRClient) ConnectionFactory.getConnection();
    client.start();
    cldb = client.getCldbClient();
  }

  @AfterClass
  public static void teardown() {
    client.stop();
  }
}
