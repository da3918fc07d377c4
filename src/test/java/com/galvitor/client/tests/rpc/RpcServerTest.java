/*
 * This test starts an RpcServer on port 0 so that the system picks a free port, and connects to it
 * over TCP. It then checks that stopping the server ends the client's server event loop group and
 * closes the port.
 */
package com.galvitor.client.tests.rpc;

import com.galvitor.client.ConnectionFactory;
import com.galvitor.client.impl.MapRClient;
import com.galvitor.client.impl.rpc.RpcServer;
import com.galvitor.tests.BaseTest;
import com.galvitor.tests.annotations.SimpleTest;

import java.net.ConnectException;
import java.net.Socket;
import java.util.concurrent.TimeUnit;

import org.junit.Assert;
import org.junit.Test;
import org.junit.experimental.categories.Category;

@Category(SimpleTest.class)
public class RpcServerTest extends BaseTest {

  @Test
  public void testListensOnBoundPortUntilStopped() throws Exception {
    // Not started: stopping the server shuts down this client's server event loop group.
    MapRClient serverClient = (MapRClient) ConnectionFactory.getConnection();
    RpcServer server = new RpcServer(serverClient, 0) {};
    server.start();
    // Port 0 was only a request for any free port, so getPort must report the port that was
    // actually bound.
    Assert.assertNotEquals(0, server.getPort());
    new Socket("127.0.0.1", server.getPort()).close();

    server.stop();
    Assert.assertTrue(
        serverClient.getServerEventLoopGroup().terminationFuture().await(10, TimeUnit.SECONDS));
    // After stop, the same port must refuse connections, which shows the listening channel was
    // closed and not just left idle.
    Assert.assertThrows(ConnectException.class, () -> new Socket("127.0.0.1", server.getPort()));
  }
}
