/*
 * Wraps a file-server description for use as a map key: two servers are equal when they share a
 * host and a port, and the hash is the server id.
 */
package com.galvitor.client.impl;

import com.galvitor.fs.proto.Common;

public class MfsServerInfo {
  private Common.Server mfsServer;
  public MfsServerInfo(Common.Server mfsServer){
    this.mfsServer =  mfsServer;
  }
  /**
   * For each same-host pair of addresses, a match on the primary port or on any of server2's
   * secondary ports returns true; server1's secondary ports are not checked.
   */
  public static boolean ipBelongsToServer(Common.Server server1, Common.Server server2) {
    for(Common.IPAddress ip1 : server1.getIpsList()) {
      for(Common.IPAddress ip2 : server2.getIpsList()) {
        if(ip1.getHost() != ip2.getHost()) {
          continue;
        }
        if(ip1.getPort() == ip2.getPort()) {
          return true;
        }
        for(Integer sport : server2.getSecondaryPortsList()) {
          if(ip1.getPort() == sport) {
            return true;
          }
        }
      }
    }
    return false;
  }
  @Override
  public boolean equals(Object o) {
    if(o == null) {
      return false;
    }
    if(!(o instanceof MfsServerInfo)){
      return false;
    }
    MfsServerInfo s = (MfsServerInfo) o;
    return ipBelongsToServer(mfsServer, s.mfsServer);
  }

  @Override
  public int hashCode() {
    return (int) mfsServer.getServerId();
  }
}
