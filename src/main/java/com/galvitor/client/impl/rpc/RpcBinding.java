/*
 * Common base for RPC endpoints owned by a MapRClient. start runs the subclass's startBinding,
 * then takes a fresh epoch from the client and marks the binding started; stop reverses this. The
 * binding also hands out call and connection ids from counters shared by everything that uses it.
 */
package com.galvitor.client.impl.rpc;

import com.galvitor.client.impl.LifeCycle;
import com.galvitor.client.impl.MapRClient;
import com.stumbleupon.async.Deferred;

import io.netty.channel.EventLoopGroup;

import java.util.concurrent.atomic.AtomicInteger;

public abstract class RpcBinding implements LifeCycle{
    protected int epoch;
    protected final AtomicInteger nextConnId;
    protected final AtomicInteger nextCallId;
    protected final MapRClient mapRClient;
    private boolean isStarted;

    protected RpcBinding(MapRClient mapRClient){
        this.mapRClient = mapRClient;
        this.nextCallId = new AtomicInteger(0);
        this.nextConnId = new AtomicInteger(0);
    }

    protected abstract void startBinding();

    protected abstract void stopBinding();

    @Override
    public final Deferred<Object> start(){
        startBinding();
        // Taken only after startBinding returns, so the epoch is fixed only once start finishes.
        epoch = mapRClient.nextEpoch();
        isStarted = true;
        return null;
    }

    @Override
    public Deferred<Object> stop(){
          stopBinding();
          isStarted = false;
          return null;
    }

    @Override
    public boolean isStarted() {
        return isStarted;
    }

    public int nextCallId(){
        // The counter starts at 0, so the first id handed out is 1; ids stay unique within this
        // binding even across threads.
        return nextCallId.incrementAndGet();
    }

    public int nextConnId(){
        return nextConnId.incrementAndGet();
    }

    public EventLoopGroup getClientEventLoopGroup() {
        return mapRClient.getClientEventLoopGroup();
    }

    public boolean isSecure(){
        return mapRClient.isSecure();
    }

    public MapRClient getMapRClient(){
        return mapRClient;
    }
}
