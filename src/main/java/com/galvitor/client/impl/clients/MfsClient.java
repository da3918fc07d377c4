/*
 * Issues file-server and table-server RPCs against one MFS server, whose host list is built from
 * the Common.Server message given at construction. Every operation takes the same path: it
 * converts the caller's Fid arguments to protobuf form with getFidMsg and adds the owning
 * MapRClient's credentials. It then passes the message to the inherited sendRequest and casts the
 * result to the matching Fileserver or Dbserver response Deferred. Nothing here waits for the
 * reply; TabletScanner, for instance, blocks on it with join.
 */
package com.galvitor.client.impl.clients;

import com.galvitor.client.impl.Fid;
import com.galvitor.client.impl.MapRClient;
import com.galvitor.client.impl.msgs.ColumnFamilyCreateMsg;
import com.galvitor.client.impl.msgs.ColumnFamilyScanMsg;
import com.galvitor.client.impl.msgs.GetTableSchemaMsg;
import com.galvitor.client.impl.msgs.GetattrMsg;
import com.galvitor.client.impl.msgs.LookupMsg;
import com.galvitor.client.impl.msgs.PathWalkPlusMsg;
import com.galvitor.client.impl.msgs.PutMsg;
import com.galvitor.client.impl.msgs.TableCreateMsg;
import com.galvitor.client.impl.msgs.TabletLookupMsg;
import com.galvitor.client.impl.msgs.UnlinkMsg;
import com.galvitor.client.impl.rpc.RpcClient;
import com.galvitor.client.impl.rpc.ServiceHosts;
import com.galvitor.fs.proto.Common;
import com.galvitor.fs.proto.Dbserver;
import com.galvitor.fs.proto.Fileserver;
import com.stumbleupon.async.Deferred;

import io.netty.buffer.ByteBuf;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MfsClient extends RpcClient {
    private static final Logger logger = LoggerFactory.getLogger(MfsClient.class);
    /**
     * Kept so callers can tell which server this client talks to; it is the same message the
     * service hosts were derived from.
     */
    private Common.Server mfsServer;

    public MfsClient(MapRClient maprClient, Common.Server mfsServer, boolean isSecure) {
        super(maprClient, ServiceHosts.createServiceHostsFromServerMsg(mfsServer), isSecure);
        this.mfsServer = mfsServer;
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

    public Common.Server getMfsServer() {
        return mfsServer;
    }

    /**
     * Resolves fileName relative to the parent directory's Fid rather than by a full path.
     */
    public Deferred<Fileserver.LookupResponse> lookup(String fileName, Fid parentFid) throws InterruptedException, Exception {
        return (Deferred<Fileserver.LookupResponse>) sendRequest(new LookupMsg(fileName, parentFid.getFidMsg(), mapRClient.getCredentials()));
    }

    public Deferred<Fileserver.UnlinkResponse> unlink(String filePath, Fid parentFid) throws InterruptedException, Exception {
        return (Deferred<Fileserver.UnlinkResponse>) sendRequest(new UnlinkMsg(filePath, parentFid.getFidMsg(), mapRClient.getCredentials()));
    }

    /**
     * Unlike lookup, this takes a whole filePath plus the Fid the walk starts from.
     */
    public Deferred<Fileserver.PathWalkPlusResponse> pathWalkPlus(String filePath, Fid startFid) throws InterruptedException, Exception {
        return (Deferred<Fileserver.PathWalkPlusResponse>) sendRequest(new PathWalkPlusMsg(filePath, startFid.getFidMsg(), mapRClient.getCredentials()));
    }

    public Deferred<Fileserver.GetattrResponse> getattr(Fid fileFid) throws InterruptedException, Exception {
        return (Deferred<Fileserver.GetattrResponse>) sendRequest(new GetattrMsg(fileFid.getFidMsg(), mapRClient.getCredentials()));
    }

    /**
     * This is the only request that also passes mapRClient's attributes; isJson goes into the
     * message as given.
     */
    public Deferred<Dbserver.TableCreateResponse> tableCreate(String tableName, Fid parent, boolean isJson) throws InterruptedException, Exception {
        return (Deferred<Dbserver.TableCreateResponse>) sendRequest(new TableCreateMsg(tableName, parent.getFidMsg(), isJson, mapRClient.getCredentials(), mapRClient.getAttributes()));
    }

    public Deferred<Dbserver.ColumnFamilyScanResponse> columnFamilyScan(Fid tableFid) throws InterruptedException, Exception {
        return (Deferred<Dbserver.ColumnFamilyScanResponse>) sendRequest(new ColumnFamilyScanMsg(tableFid.getFidMsg(), mapRClient.getCredentials()));
    }

    public Deferred<Dbserver.ColumnFamilyCreateResponse> columnFamilyCreate(String cfName, Fid tableFid) throws InterruptedException, Exception {
        return (Deferred<Dbserver.ColumnFamilyCreateResponse>) sendRequest(new ColumnFamilyCreateMsg(cfName, tableFid.getFidMsg(), mapRClient.getCredentials()));
    }

    public Deferred<Dbserver.GetTableSchemaResponse> getTableSchema(Fid tableFid) throws InterruptedException, Exception {
        return (Deferred<Dbserver.GetTableSchemaResponse>) sendRequest(new GetTableSchemaMsg(tableFid.getFidMsg(), mapRClient.getCredentials()));
    }

    /**
     * key is the row key to start from, and numTablets is sent as the per-reply limit.
     * TabletScanner passes MAX_TABLETS_PER_LOOKUP and calls this repeatedly to page through a
     * table.
     */
    public Deferred<Dbserver.TabletLookupResponse> tabletLookup(Fid tableFid, ByteBuf key, int numTablets) throws InterruptedException, Exception {
        return (Deferred<Dbserver.TabletLookupResponse>) sendRequest(new TabletLookupMsg(tableFid.getFidMsg(), key, numTablets, mapRClient.getCredentials()));
    }

    /**
     * Targets a tablet Fid, not the table Fid. This method places schemaVersion, the compressed
     * row descriptors and the raw payload buffer in the message unchanged.
     */
    public Deferred<Dbserver.PutResponse> put(Fid tabletFid, long schemaVersion, Iterable<Dbserver.CompressedRow> compRowList, ByteBuf payload) throws InterruptedException, Exception {
        return (Deferred<Dbserver.PutResponse>) sendRequest(new PutMsg(tabletFid.getFidMsg(), schemaVersion, compRowList, payload, mapRClient.getCredentials()));
    }
}
