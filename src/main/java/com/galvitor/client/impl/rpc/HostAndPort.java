/*
 * Holds a host name or address with a port, and can replace the name with its IP text the first
 * time resolvedHost is called, so later calls and toString show the address. Equality and hashing
 * look up the stored host in DNS on each call, so two objects that name the same machine, one by
 * name and one by IP, compare equal when their ports match.
 */
package com.galvitor.client.impl.rpc;

import java.net.InetAddress;
import java.net.UnknownHostException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HostAndPort {
    private static final Logger logger = LoggerFactory.getLogger(HostAndPort.class);
    /**
     * Set once resolvedHost has tried a lookup, whether or not it worked, so a name that fails is
     * not looked up again.
     */
    private boolean resolved = false;

    private String host;
    private int port;

    public HostAndPort(){
       host = "";
       port = 0;
    }

    public HostAndPort(String host, int port){
        this.host = host;
        this.port = port;
    }

    public String toString(){
        return "{\"host\": \"" + getHost() + "\", \"port\": " + getPort() + "}";
    }

    public String getHost() {
        return host;
    }

    public String resolvedHost(){
        if(!resolved) {
            String newhost = getIP(host);
            if (newhost != null) {
                host = newhost;
            }
            resolved = true;
        }
        return host;
    }

    void setHost(String host) {
        this.host = host;
    }

    public int getPort() {
        return port;
    }

    void setPort(int port) {
        // Only this setter checks the 0–65535 range; the constructor stores any value.
        if(port < 0 || port > 65535){
            throw new IllegalArgumentException(port + " is not a valid port.");
        }
        this.port = port;
    }

    private static String getIP(String host){
        long start = System.nanoTime();
        try{
            String ip = InetAddress.getByName(host).getHostAddress();
            long latency = System.nanoTime() - start;
            // The logged figure is latency/1000, so 12,500,000 ns appears as 12500µs.
            if(latency >= 10*1000*1000){
                //10 millisconds
                logger.warn("Slow DNS lookup! Resolved IP of '{}' to {} in {}µs", host, ip, latency/1000L);
            }
            return ip;
        }catch(UnknownHostException e){
            logger.error("Failed to resolve the IP of '{}' in {}µs", host, (System.nanoTime() - start)/1000L);
            return null;
        }
    }

    @Override
    public boolean equals(Object o) {
        if(o == null){
            return false;
        }
        if(!(o instanceof HostAndPort)){
            return false;
        }
        HostAndPort h = (HostAndPort) o;
        if(h.getPort() != getPort()){
            return false;
        }
        try {
            // Both sides are looked up on every call, so a host that cannot be resolved is unequal
            // to anything, itself included.
            if(!InetAddress.getByName(this.host).equals(InetAddress.getByName(h.host))) {
                return false;
            }
        }catch(UnknownHostException e){
            return false;
        }
        return true;
    }

    @Override
    public int hashCode(){
        try {
            // Equal objects share a port and a resolved address, so their hashes match. Port 0
            // makes every hash 0, and an unresolvable host gives -1.
            return InetAddress.getByName(host).hashCode() * port;
        }catch(UnknownHostException e){
            return -1;
        }
    }
}
