/*
 * Wraps RPC calls to the cluster's CLDB hosts. Each public method builds a request message, hands
 * it to the inherited sendRequest and casts the returned Deferred to the matching CLDBProto
 * response type. The host list and the secure flag are taken from the Cluster at construction, and
 * the lookup requests also carry the owning MapRClient's credentials.
 */
package com.galvitor.client.impl.clients;

import com.galvitor.client.impl.Cluster;
import com.galvitor.client.impl.MapRClient;
import com.galvitor.client.impl.msgs.ContainerLookupMsg;
import com.galvitor.client.impl.msgs.ContainerRootLookupMsg;
import com.galvitor.client.impl.msgs.IsCldbMasterMsg;
import com.galvitor.client.impl.rpc.RpcClient;
import com.galvitor.fs.cldb.proto.CLDBProto;
import com.stumbleupon.async.Deferred;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CldbClient extends RpcClient {
    private static final Logger logger = LoggerFactory.getLogger(CldbClient.class);

    public CldbClient(MapRClient mapRClient, Cluster cluster) {
        super(mapRClient, cluster.getCldbHosts(), cluster.isSecure());
    }

    @Override
    public Deferred<Object> startClient() {
        // no init needed
        return null;
    }

    @Override
    public Deferred<Object> stopClient() {
        logger.debug("{} stopped", this.getClass().getSimpleName());
        return null;
    }

    /**
     * Unlike the two lookups below, this request is built without credentials.
     */
    public Deferred<CLDBProto.isCLDBMasterResponse> getCLDBMaster() throws InterruptedException, Exception {
        return (Deferred<CLDBProto.isCLDBMasterResponse>) sendRequest(new IsCldbMasterMsg());
    }

    public Deferred<CLDBProto.ContainerRootLookupResponse> containerRootLookup(String rootPath) throws InterruptedException, Exception {
        // Credentials are fetched from mapRClient each time a message is built, not stored in this
        // client.
        return (Deferred<CLDBProto.ContainerRootLookupResponse>) sendRequest(new ContainerRootLookupMsg(rootPath, mapRClient.getCredentials()));
    }

    public Deferred<CLDBProto.ContainerLookupResponse> containerLookup(int containerId) throws InterruptedException, Exception {
        return (Deferred<CLDBProto.ContainerLookupResponse>) sendRequest(new ContainerLookupMsg(containerId, mapRClient.getCredentials()));
    }
}
