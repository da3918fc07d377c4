/*
 * Builds a client-side map from row-key ranges to tablet Fids for one table. It does this by
 * paging through tablet lookup replies from the MFS server that holds the table's container.
 * populateTabletMap blocks on each reply and feeds its descriptors to a helper that fills both the
 * range map and a reverse map from tablet Fid to table Fid. invalidateTabletMap empties both maps
 * again; the caller supplies and keeps both maps.
 */
package com.galvitor.client.impl.db;

import com.google.common.collect.Range;
import com.google.common.collect.RangeMap;
import com.galvitor.client.impl.Constant;
import com.galvitor.client.impl.Fid;
import com.galvitor.client.impl.MapRClient;
import com.galvitor.client.impl.clients.MfsClient;
import com.galvitor.fs.proto.Dbserver;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

import java.nio.ByteOrder;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

public class TabletScanner {
    private TabletScanner() {
    }

    private static void addTabletDescListToMap(RangeMap<ByteBuf, Fid> tabletMap, List<Dbserver.TabletDesc> tdescList, ConcurrentHashMap<Fid, Fid> reverseTabletMap, Fid tableFid) {
        for (Dbserver.TabletDesc tdesc : tdescList) {
            ByteBuf startKey = Unpooled.wrappedBuffer(tdesc.getStartKey().asReadOnlyByteBuffer()).order(ByteOrder.BIG_ENDIAN);
            ByteBuf endKey = Unpooled.wrappedBuffer(tdesc.getEndKey().asReadOnlyByteBuffer()).order(ByteOrder.BIG_ENDIAN);
            // empty keys mark the open ends of the table's key space
            if (tdesc.getStartKey().size() == 0) {
                startKey = Constant.MIN_ROW_KEY;
            }
            if (tdesc.getEndKey().size() == 0) {
                endKey = Constant.MAX_ROW_KEY;
            }
            // The start key is inclusive and the end key exclusive, so adjacent tablets sharing a
            // boundary key do not overlap. Where a new range covers part of one already in the
            // map, RangeMap.put overwrites that part.
            Range<ByteBuf> keyRange = Range.closedOpen(startKey, endKey);
            Fid tabletFid = new Fid(tdesc.getFid());
            tabletMap.put(keyRange, tabletFid);
            reverseTabletMap.put(tabletFid, tableFid);
        }
    }

    /**
     * Reverse entries must be removed before clearing, because the tablet Fids are read from the
     * map's own range view and are gone after clear.
     */
    public static void invalidateTabletMap(RangeMap<ByteBuf, Fid> tabletMap, ConcurrentHashMap<Fid, Fid> reverseTabletMap) {
        Collection<Fid> tabletFidList = tabletMap.asMapOfRanges().values();
        for (Fid tabletFid : tabletFidList)
            reverseTabletMap.remove(tabletFid);
        tabletMap.clear();
    }

    public static void populateTabletMap(MapRClient client, Fid tableFid, RangeMap<ByteBuf, Fid> tabletMap, ByteBuf rowKey, ConcurrentHashMap<Fid, Fid> reverseTabletMap) throws Exception {
        MfsClient mc = client.getMfsClientFromContainerId(tableFid.getCid());
        ByteBuf startKey = (rowKey == null) ? Constant.MIN_ROW_KEY : rowKey;
        // join makes this thread wait for the reply.
        Dbserver.TabletLookupResponse tresp = mc.tabletLookup(tableFid, startKey, Constant.MAX_TABLETS_PER_LOOKUP).join();

        int numTotalTablets = tresp.getNumTotalTablets();
        int numFound = tresp.getDescCount();
        addTabletDescListToMap(tabletMap, tresp.getDescList(), reverseTabletMap, tableFid);
        // the next lookup continues from the end key of the last tablet received
        startKey = Unpooled.wrappedBuffer(tresp.getDesc(numFound - 1).getEndKey().asReadOnlyByteBuffer());
        // A reply with no descriptors ends the scan, since the next lookup would ask the same.
        while (numFound < numTotalTablets && tresp.getDescCount() > 0) {
            // For example, with five tablets in total and two descriptors per reply, numFound goes
            // 2, 4, 5 and the loop stops after the third lookup.
            tresp = mc.tabletLookup(tableFid, startKey, Constant.MAX_TABLETS_PER_LOOKUP).join();
            numFound += tresp.getDescCount();
            addTabletDescListToMap(tabletMap, tresp.getDescList(), reverseTabletMap, tableFid);
            // startKey is updated only when descriptors arrived, since an empty reply would make
            // getDesc be called with index -1.
            if (tresp.getDescCount() > 0) {
                startKey = Unpooled.wrappedBuffer(tresp.getDesc(tresp.getDescCount() - 1).getEndKey().asReadOnlyByteBuffer());
            }
        }
    }
}
