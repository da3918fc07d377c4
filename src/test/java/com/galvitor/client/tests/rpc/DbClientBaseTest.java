/*
 * Shared setup for the cluster tests in this package. Before each test class it starts
 * StandInCluster if this JVM has not yet done so, opens a client, keeps its CLDB client in a
 * static field and makes sure "/table1" exists. After the class it stops the client.
 */
package com.galvitor.client.tests.rpc;

import com.galvitor.client.ConnectionFactory;
import com.galvitor.client.exceptions.MapRClientException;
import com.galvitor.client.impl.MapRClient;
import com.galvitor.client.impl.clients.CldbClient;
import com.galvitor.standin.StandInCluster;
import com.galvitor.tests.BaseTest;

import java.io.IOException;

import org.junit.AfterClass;
import org.junit.BeforeClass;

public class DbClientBaseTest extends BaseTest {

  /**
   * Started once per JVM on the default ports, where ConnectionFactory.getConnection() finds its
   * CLDB, and left running for every test class after it.
   */
  private static StandInCluster standInCluster;

  protected static MapRClient client;
  protected static CldbClient cldb;

  @BeforeClass
  public static void setup() throws IOException {
    // The null check keeps a later test class from starting a second cluster on the same ports.
    if (standInCluster == null) {
      standInCluster = new StandInCluster(7222, 5660);
      standInCluster.start();
    }
    client = (MapRClient) ConnectionFactory.getConnection();
    client.start();
    cldb = client.getCldbClient();
    // A MapRClientException from getTable is taken to mean the table is absent, so createTable
    // runs only in that case.
    try {
      client.getTable("/table1");
    } catch (MapRClientException e) {
      client.createTable("/table1");
    }
  }

  @AfterClass
  public static void teardown() {
    client.stop();
  }
}
