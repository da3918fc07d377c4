/*
 * Stores an OJAI document in a table. It encodes the document's id into a row key and the whole
 * document into a row value, then delegates the put to MapRClient.submitPutReq with the table's
 * Fid.
 */
package com.galvitor.client.impl.db;

import com.galvitor.client.db.Table;
import com.galvitor.client.impl.Fid;
import com.galvitor.client.impl.MapRClient;
import com.galvitor.db.impl.IdCodec;
import com.galvitor.db.rowcol.RowcolCodec;
import com.stumbleupon.async.Deferred;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

import java.nio.ByteOrder;

import org.ojai.Document;

public class TableImpl implements Table {
    private MapRClient maprClient;
    private Fid tableFid;

    public TableImpl(MapRClient maprClient, Fid tableFid) {
        this.maprClient = maprClient;
        this.tableFid = tableFid;
    }

    /**
     * The returned Deferred is the one from submitPutReq, so completion and errors come from that
     * call.
     */
    @Override
    public Deferred<? extends Object> insertOrReplaceAsync(Document doc) throws Exception {
        // writes to the "default" column family only
        ByteBuf rowKey = Unpooled.wrappedBuffer(IdCodec.encode(doc.getId())).order(ByteOrder.BIG_ENDIAN);
        ByteBuf rowValue = Unpooled.wrappedBuffer(RowcolCodec.encode(doc));

        return maprClient.submitPutReq(tableFid, "default", rowKey, rowValue);
    }
}
