/*
 * Client binding that connects one RpcConnection to the service hosts on start and closes it on
 * stop. startClient and stopClient are hooks that run after connecting and before closing.
 * sendRequest stamps each message with the binding's epoch, a new call id, the connection id and
 * the next sequence id, freezes it with build, and hands it to the connection.
 */
package com.galvitor.client.impl.rpc;

import com.google.common.base.Preconditions;
import com.galvitor.client.impl.MapRClient;
import com.stumbleupon.async.Deferred;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class RpcClient extends RpcBinding {
    private static final Logger logger = LoggerFactory.getLogger(RpcClient.class);
    protected final ServiceHosts serviceHosts;
    protected RpcConnection connection;

    protected RpcClient(MapRClient maprClient, ServiceHosts serviceHosts, boolean isSecure){
        super(maprClient);
        this.serviceHosts = serviceHosts;
        this.connection = new RpcConnection(this);
        logger.debug("{} created.", getClass().getSimpleName());
    }

    @Override
    public final void startBinding(){
        connection.connect(serviceHosts);
        startClient();
    }

    @Override
    protected void stopBinding(){
        stopClient();
        if(connection != null) {
            connection.close();
        }
    }

    protected Deferred<Object> startClient() {
        return null;
    }

    protected Deferred<Object> stopClient() {
        return null;
    }

    public  Deferred<? extends Object> sendRequest(RpcMessage msg){
        // build() sets isBuilt, so a message passes this check only once.
        Preconditions.checkState(!msg.isBuilt(), "Attempt to resend a message!!!");
        msg.setEpoch(epoch).setCallId(nextCallId()).setConnId(connection.getConnId()).setSequenceId(connection.nextSequenceId()).build();
        return connection.send(msg);
    }

}
