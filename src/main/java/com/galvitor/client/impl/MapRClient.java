/*
 * Connects to the cluster through a CldbClient and per-file-server MfsClients, turns paths into
 * fids, opens and creates tables, and batches row puts per tablet. Four Guava loading caches feed
 * one another: a container id resolves to a shared MfsClient, a path to a Fid by walking from the
 * root container, a table Fid to a range map from row-key ranges to tablet fids, and a table Fid
 * to its schema. submitPutReq routes a row to its tablet, builds a compressed row and queues it. A
 * timer started by start() flushes every tablet's queue at a fixed interval, sending one put per
 * tablet and completing each queued put's deferred with that batch's result. stop() waits for
 * flush runs before it cancels the timer, stops the file-server clients and clears the caches.
 */
package com.galvitor.client.impl;

import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.google.common.collect.RangeMap;
import com.google.common.collect.TreeRangeMap;
import com.google.protobuf.ByteString;
import com.galvitor.client.Config;
import com.galvitor.client.Connection;
import com.galvitor.client.db.Table;
import com.galvitor.client.exceptions.MapRClientException;
import com.galvitor.client.impl.clients.CldbClient;
import com.galvitor.client.impl.clients.MfsClient;
import com.galvitor.client.impl.db.TableImpl;
import com.galvitor.client.impl.db.TabletScanner;
import com.galvitor.client.impl.msgs.PutWrapper;
import com.galvitor.client.impl.msgs.TableSchemaEntry;
import com.galvitor.client.impl.msgs.TabletMapEntry;
import com.galvitor.client.impl.rpc.NettyHelper;
import com.galvitor.client.impl.util.ByteBufReader;
import com.galvitor.client.impl.util.Cleanup;
import com.galvitor.client.impl.util.Misc;
import com.galvitor.db.impl.IdCodec;
import com.galvitor.fs.cldb.proto.CLDBProto;
import com.galvitor.fs.proto.Common;
import com.galvitor.fs.proto.Dbserver;
import com.galvitor.fs.proto.Fileserver;
import com.galvitor.fs.proto.Security;
import com.galvitor.utils.ByteReader;
import com.galvitor.utils.Crypto;
import com.stumbleupon.async.Deferred;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.CompositeByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.channel.EventLoopGroup;

import java.nio.ByteOrder;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MapRClient implements Connection, LifeCycle {

  private final static Logger logger = LoggerFactory.getLogger(MapRClient.class);
  /**
   * Starts at a time-derived value and is incremented for each nextEpoch call.
   */
  private final AtomicInteger rpcBindingEpoch;
  private final CldbClient cldbClient;
  /**
   * Set true at the end of start() and false at the end of stop().
   */
  private boolean isStarted;
  /**
   * Both event loop groups are created lazily by their synchronized getters and shut down in
   * stop().
   */
  private EventLoopGroup clientEventLoopGroup;
  private EventLoopGroup serverEventLoopGroup;
  protected Security.CredentialsMsg myCreds;
  protected Common.SetattrMsg myAttr;
  /**
   * Keyed by MfsServerInfo, whose equality matches a shared host and port, so one client serves
   * each file server; it is filled only inside the synchronized cidCache loader and emptied in
   * stop().
   */
  private HashMap<MfsServerInfo, MfsClient> mfsClientCache;
  private LoadingCache<Integer, MfsClient> cidCache;
  private LoadingCache<String, Fid> fidCache;
  /**
   * Per table, maps row-key ranges to the fid of the tablet that holds them; loading an entry also
   * fills reverseTabletMap.
   */
  private LoadingCache<Fid, RangeMap<ByteBuf, Fid>> tabletMapCache;
  /**
   * Maps a tablet Fid to its table Fid, so a flush can find the schema version for a tablet.
   */
  private ConcurrentHashMap<Fid, Fid> reverseTabletMap;
  private LoadingCache<Fid, TableSchemaEntry> tableSchemaCache;
  /**
   * Holds the per-tablet put and flush queues; an entry is created on a tablet's first put and is
   * not removed here, so every timer run visits each tablet ever written to.
   */
  private ConcurrentHashMap<Fid, TabletMapEntry> tabletInfo;
  private Timer flushTimer;
  /**
   * Each timer run holds this lock; flushComplete is signalled at the end of each run, so stop()
   * can wait for a run to finish.
   */
  private Lock flushLock;
  private Condition flushComplete;

  /**
   * Flushes each known tablet's queue under flushLock; a failure on one tablet is logged and the
   * other tablets still flush, then one waiter on flushComplete is woken.
   */
  private class TimedFlush extends TimerTask {
    @Override
    public void run() {
      flushLock.lock();
      Set<Fid> tabletFids = tabletInfo.keySet();
      for(Fid tabletFid : tabletFids) {
          try {
            flushPutQueue(tabletFid);
          } catch (Exception e){
            logger.error(e.getMessage());
          }
      }
      flushComplete.signal();
      flushLock.unlock();
    }
  }

  /**
   * Builds the caches, locks and timer but schedules nothing; flushing begins only once start()
   * runs.
   */
  public MapRClient(Cluster cluster) {
    final long sysTime = System.currentTimeMillis();
    final long numSecs = sysTime / 1000;
    final long numUSecs = sysTime % 1000 * 1000;
    // Seconds times 100 plus the millisecond remainder times 1000: at 1234567 ms this gives
    // 1234*100 + 567*1000 = 690400, and the long result is cast to int.
    rpcBindingEpoch = new AtomicInteger((int)(numSecs * 100 + numUSecs));

    // Requests carry uid 0 and gid 0, and the default attributes add mode 0755 (octal).
    myCreds = Security.CredentialsMsg.newBuilder()
      .setUid(0)
      .addGids(0)
      .build();
    myAttr = Common.SetattrMsg.newBuilder()
      .setUid(0)
      .setGid(0)
      .setMode(0755)
      .build();

    cldbClient = new CldbClient(this, cluster);

    // Setup a timer to flush the put queue.
    flushTimer = new Timer();
    tabletInfo = new ConcurrentHashMap<>();
    reverseTabletMap = new ConcurrentHashMap<>();
    flushLock = new ReentrantLock();
    flushComplete = flushLock.newCondition();

    mfsClientCache = new HashMap<>();
    // Maps a container id to the client of that container's file server, so several containers on
    // one server share one MfsClient.
    // Loads run one at a time, so two containers on one server cannot both start a client for it.
    cidCache = CacheBuilder
            .newBuilder()
            .expireAfterAccess(Constant.CID_CACHE_DURATION_MINS, TimeUnit.MINUTES)
            .maximumSize(Constant.CID_CACHE_NUM_ENTRIES)
            .build(new CacheLoader<Integer, MfsClient>() {
              @Override
              public synchronized MfsClient load(Integer containerId) throws Exception {
                // Blocks on the CLDB lookup and uses the master server of the first container
                // returned.
                CLDBProto.ContainerLookupResponse cresp = cldbClient.containerLookup(containerId).join();
                Common.Server mfsServer = cresp.getContainers(0).getMServer();
                MfsServerInfo mfsServerInfo = new MfsServerInfo(mfsServer);
                MfsClient mc = mfsClientCache.get(mfsServerInfo);
                if(mc == null) {
                  mc = new MfsClient(MapRClient.this, mfsServer, isSecure());
                  mc.start(); // Wait for it to finish
                  while(!mc.isStarted());
                  // The client is stored only after it reports started, so later containers on the
                  // same server reuse a running client.
                  mfsClientCache.put(mfsServerInfo, mc);
                }
                return mc;
              }
            });

    fidCache = CacheBuilder
            .newBuilder()
            .expireAfterAccess(Constant.FID_CACHE_DURATION_MINS, TimeUnit.MINUTES)
            .maximumSize(Constant.FID_CACHE_NUM_ENTRIES)
            .build(new CacheLoader<String, Fid>() {
              @Override
              public Fid load(String path) throws Exception  {
                // Each load walks from the root volume; getParentFid normalizes paths before
                // lookup, so equivalent paths share one entry.
                return doPathWalk(path, null);
              }
            });

    tabletMapCache = CacheBuilder
            .newBuilder()
            .expireAfterAccess(Constant.TABLET_MAP_CACHE_DURATION_MINS, TimeUnit.MINUTES)
            .maximumSize(Constant.TABLET_MAP_CACHE_NUM_ENTRIES)
            .build(new CacheLoader<Fid, RangeMap<ByteBuf, Fid>>() {
              @Override
              public RangeMap<ByteBuf, Fid> load(Fid tableFid) throws Exception {
                RangeMap<ByteBuf, Fid> tabletMap = TreeRangeMap.create();
                // Fills the range map and, as a side effect, records each tablet's table in
                // reverseTabletMap.
                TabletScanner.populateTabletMap(MapRClient.this, tableFid, tabletMap, null, reverseTabletMap);
                return tabletMap;
              }
            });

    tableSchemaCache = CacheBuilder
            .newBuilder()
            .expireAfterAccess(Constant.SCHEMA_CACHE_DURATION_MINS, TimeUnit.MINUTES)
            .maximumSize(Constant.SCHEMA_CACHE_NUM_ENTRIES)
            .build(new CacheLoader<Fid, TableSchemaEntry>() {
              @Override
              public TableSchemaEntry load(Fid tableFid) throws Exception {
                return new TableSchemaEntry(getTableSchema(tableFid));
              }
            });
  }

  @Override
  public Deferred<Object> start() {
    cldbClient.start();
    // The first run is immediate, then one run every FLUSH_INTERVAL_MILLISECONDS on the timer's
    // own thread.
    flushTimer.scheduleAtFixedRate(new TimedFlush(), 0, Constant.FLUSH_INTERVAL_MILLISECONDS);
    logger.debug("MapRClient started.");
    isStarted = true;
    // Returns null rather than a Deferred, so callers cannot chain on the result.
    return null;
  }

  @Override
  public Deferred<Object> stop() {
    // Holding the lock keeps a timer run from starting until await releases it; each await then
    // returns after a run finishes and signals. The sleep keeps the lock, so the second flush
    // starts only at the second await and picks up puts queued meanwhile.
    flushLock.lock();
    // Wait for the flush timer to finish and complete any pending flushes
    try {
      flushComplete.await();
      TimeUnit.MILLISECONDS.sleep(Constant.FLUSH_INTERVAL_MILLISECONDS);
      flushComplete.await();
    } catch(Exception e) {
      logger.warn(e.getMessage());
    }
    flushLock.unlock();

    // The timer is cancelled only after the waits above, because they depend on it still running.
    flushTimer.cancel();
    cidCache.invalidateAll();
    Collection<MfsClient> mfsClientList = mfsClientCache.values();
    for(MfsClient mc : mfsClientList) {
      // Only clients that report started are stopped.
      if(mc.isStarted()) {
        mc.stop();
      }
    }
    mfsClientCache.clear();
    fidCache.invalidateAll();
    tabletMapCache.invalidateAll();
    tableSchemaCache.invalidateAll();
    
    // The CLDB client and both event loop groups go last, after every file-server client has
    // stopped.
    Cleanup.Cleaner.stop(cldbClient)
                   .shutdownGracefully(clientEventLoopGroup)
                   .shutdownGracefully(serverEventLoopGroup);
    isStarted = false;
    return null;
  }

  @Override
  public boolean isStarted() {
    return isStarted;
  }

  public CldbClient getCldbClient() {
    return cldbClient;
  }

  public Security.CredentialsMsg getCredentials() {
    return myCreds;
  }

  public Common.SetattrMsg getAttributes() {
    return myAttr;
  }

  /**
   * An atomic increment, so concurrent callers each get a distinct value.
   */
  public int nextEpoch() {
    return rpcBindingEpoch.incrementAndGet();
  }

  /**
   * Synchronized so that concurrent first callers share one group.
   */
  public synchronized EventLoopGroup getClientEventLoopGroup() {
    if (clientEventLoopGroup == null) {
      clientEventLoopGroup = NettyHelper.createEventLoopGroup("MapRRpcClient-", Config.getRpcClientNumThreads());
    }
    return clientEventLoopGroup;
  }

  public synchronized EventLoopGroup getServerEventLoopGroup() {
    if (serverEventLoopGroup == null) {
      serverEventLoopGroup = NettyHelper.createEventLoopGroup("MapRRpcServer-", Config.getRpcServerNumThreads());
    }
    return serverEventLoopGroup;
  }

  /**
   * Always false, so every MfsClient is built non-secure.
   */
  public boolean isSecure() {
    return false;
  }
  // Loads the tablet map and schema caches for the given table

  private void initializeTable(Fid tableFid) throws Exception{
    // Forcing both loads here makes a broken table fail in getTable or createTable instead of on
    // its first put.
    synchronized (this) {
      tabletMapCache.get(tableFid);
      tableSchemaCache.get(tableFid);
    }
  }

  // Gets a table reference

  @Override
  public Table getTable(String tablePath) throws MapRClientException {
    try {
      // Walks directly rather than through fidCache, so every call goes to the file server.
      Fid tableFid = doPathWalk(tablePath, null);
      initializeTable(tableFid);
      return new TableImpl(this, tableFid);
    } catch(Exception e) {
      throw new MapRClientException(e);
    }
  }

  // Create a table

  @Override
  public Table createTable(String tablePath) throws MapRClientException {
    try {
      // Creates a JSON table and adds a "default" column family before the caches load, so the
      // cached schema already holds that family.
      Dbserver.TableCreateResponse tresp = tableCreate(tablePath, true);
      Fid tableFid = new Fid(tresp.getChild());
      createColumnFamily("default",tableFid);
      initializeTable(tableFid);
      return new TableImpl(this, tableFid);
    } catch(Exception e) {
      throw new MapRClientException(e);
    }
  }

  // Converts a container id to a mfs client.

  public MfsClient getMfsClientFromContainerId(int containerId) throws Exception {
    return cidCache.get(containerId);
  }

  public Fid getRootFid() throws Exception {
    // Blocks on the CLDB lookup of the root volume; the root directory fid joins its container id
    // with fixed inode and uniquifier constants.
    CLDBProto.ContainerRootLookupResponse cresp = cldbClient.containerRootLookup(Constant.ROOT_VOLUME_NAME).join();

    int containerId = cresp.getContainer().getContainerId();
    Common.FidMsg rootFid = Common.FidMsg.newBuilder()
            .setCid(containerId)
            .setCinum(Constant.DEFAULT_VOLUME_ROOT_DIR_C_INUM)
            .setUniq(Constant.DEFAULT_VOLUME_ROOT_DIR_UNIQ)
            .build();
    return new Fid(rootFid);
  }

  // Walks the given path from startFid (or the root) and returns the fid of the final node.

  public Fid doPathWalk(String filePath, Fid startFid) throws Exception {
    Fid reqFid = startFid;
    if(startFid == null) {
      reqFid = getRootFid();
    }

    // The walk goes to the file server that owns the start fid's container.
    MfsClient mc = getMfsClientFromContainerId(reqFid.getCid());
    Fileserver.PathWalkPlusResponse presp = mc.pathWalkPlus(filePath, reqFid).join();
    // Only WalkDone counts as success and yields the node of the first result; any other status
    // throws.
    if(presp.getPstatus() == Fileserver.PathWalkStatus.WalkDone) {
      return new Fid(presp.getPresult(0).getNode());
    } else {
      throw new UnsupportedOperationException("Unable to complete path walk");
    }
  }

  // Delete given file or table (json or binary),

  public Fileserver.UnlinkResponse unlink(String filePath) throws Exception {
    // The parent is resolved through fidCache, and the unlink goes to the parent's container with
    // the last path component as the name.
    Fid parentFid = getParentFid(filePath);
    MfsClient mc = getMfsClientFromContainerId(parentFid.getCid());
    String fileName = Misc.getNameFromPath(filePath);
    return mc.unlink(fileName,parentFid).join();
  }

  private Fid getParentFid(String filePath) throws Exception {
    String parentPath = Misc.getParentPath(filePath);
    // Normalizing lets "/a/./b" and "/a/b" share one cache entry.
    return fidCache.get(Paths.get(parentPath).normalize().toString());
  }

  // Get the attributes of a table or file

  public Fileserver.GetattrResponse getAttr(Fid fileFid) throws Exception {
    MfsClient mc = getMfsClientFromContainerId(fileFid.getCid());
    return mc.getattr(fileFid).join();
  }

  private Dbserver.TableCreateResponse tableCreate(String tablePath, boolean isJson) throws Exception {
    String tableName = Misc.getNameFromPath(tablePath);
    Fid parentFid = getParentFid(tablePath);
    MfsClient mc = getMfsClientFromContainerId(parentFid.getCid());
    return mc.tableCreate(tableName, parentFid, isJson).join();
  }

  public Dbserver.ColumnFamilyScanResponse columnFamilyScan(Fid tableFid) throws Exception {
    MfsClient mc = getMfsClientFromContainerId(tableFid.getCid());
    return mc.columnFamilyScan(tableFid).join();
  }

  private Dbserver.GetTableSchemaResponse getTableSchema(Fid tableFid) throws Exception {
    MfsClient mc = getMfsClientFromContainerId(tableFid.getCid());
    return mc.getTableSchema(tableFid).join();
  }

  private Dbserver.ColumnFamilyCreateResponse createColumnFamily(String cfName, Fid tableFid) throws Exception {
    MfsClient mc = getMfsClientFromContainerId(tableFid.getCid());
    return mc.columnFamilyCreate(cfName, tableFid).join();
  }

  // Looks up the tablets of a table starting at the given key

  public Dbserver.TabletLookupResponse lookupTablet(String key, Fid tableFid, int numTablets) throws Exception {
    MfsClient mc = getMfsClientFromContainerId(tableFid.getCid());
    // The key is encoded by IdCodec and wrapped without copying before the lookup.
    return mc.tabletLookup(tableFid, Unpooled.wrappedBuffer(IdCodec.encode(key)), numTablets).join();
  }

  private Deferred<Dbserver.PutResponse> putRequest(Fid tabletFid, long schemaVersion,
                                             Iterable<Dbserver.CompressedRow> compRowList, ByteBuf payload) throws Exception {
    MfsClient mc = getMfsClientFromContainerId(tabletFid.getCid());
    // Returns the deferred without joining, unlike the other RPC helpers here.
    return mc.put(tabletFid, schemaVersion, compRowList, payload);
  }

  private PutWrapper buildPutWrapper(int cfId, ByteBuf putKey, ByteBuf rowValue, ByteString tableUuid) {

    // Adding components does not move the writer index, so it is set by hand to the combined
    // length: an 8-byte key and 20-byte value give 28, a compressed key length of 8 and a family
    // length of 20.
    final CompositeByteBuf payloadBuf = Unpooled.compositeBuffer().addComponents(putKey,rowValue);
    payloadBuf.writerIndex(putKey.writerIndex() + rowValue.writerIndex());

    ByteReader payloadReader = ByteBufReader.wrap(payloadBuf).setOrder(ByteOrder.LITTLE_ENDIAN);
    // The CRC covers the key and value read little-endian. The row's one family is the one put to.
    Dbserver.CompressedRow crow = Dbserver.CompressedRow.newBuilder()
            .setTimestamp(System.currentTimeMillis()) // default timestamp
            .addUuids(tableUuid)
            .setCompressedKeyLength(putKey.readableBytes())
            .setPayloadLength(payloadBuf.readableBytes())
            .setCrc(Crypto.computeXorCrc32Unalign(payloadReader))
            .addFamilies(Dbserver.FamilyValueIndex.newBuilder()
                                                  .setId(cfId)
                                                  .setLength(rowValue.readableBytes())
                                                  .build())
            .build();

    return new PutWrapper(crow, payloadBuf);
  }

  // Add put requests to a queue so they can be flushed later.

  private void addPutReqToQueue(Fid tabletFid, ByteBuf rowKey, PutWrapper putWrapper)
  {
    // Adders hold the entry's read lock, so several put threads can add to the same tablet at
    // once.
    TabletMapEntry tmEntry = tabletInfo.computeIfAbsent(tabletFid, fid -> new TabletMapEntry());
    tmEntry.acquireReadLock();
    ConcurrentSkipListMap<ByteBuf, PutWrapper> putQueue = tmEntry.getPutQueue();
    // The queue is keyed and ordered by row key. A second put to the same key before a flush
    // replaces the earlier wrapper in the queue, and the earlier put completes with the later one.
    PutWrapper replaced = putQueue.put(rowKey, putWrapper);
    if (replaced != null) {
      putWrapper.getDeferred().chain(replaced.getDeferred());
    }
    tmEntry.releaseReadLock();
  }

  // Submit a put request

  public Deferred<Dbserver.PutResponse> submitPutReq(Fid tableFid, String columnFamilyName, ByteBuf rowKey, ByteBuf rowValue) throws Exception {

    // The range map picks the tablet whose key range contains rowKey; a key that falls in no range
    // gives null.
    Fid tabletFid = tabletMapCache.get(tableFid).get(rowKey);
    int columnFamilyId = tableSchemaCache.get(tableFid).getColumnFamilyId(columnFamilyName);
    PutWrapper putWrapper = buildPutWrapper(columnFamilyId, rowKey, rowValue, tableSchemaCache.get(tableFid).getTableSchema().getUuid());
    addPutReqToQueue(tabletFid, rowKey, putWrapper);
    // Completes only after the timer flushes this tablet's queue.
    return putWrapper.getDeferred();
  }

  // Flush all puts in the put queue

  private void flushPutQueue(Fid tabletFid) throws Exception {

    // Called only for fids taken from tabletInfo's key set, so an entry exists.
    TabletMapEntry tmEntry = tabletInfo.get(tabletFid);

    if(tmEntry.getPutQueue().size() == 0) {
      return;
    }

    // Moves the queued puts into the flush queue, so new puts land in a fresh queue while this
    // batch is sent.
    tmEntry.swapFlushSkipLists();
    CompositeByteBuf payload = Unpooled.compositeBuffer();
    List<Dbserver.CompressedRow> compRowList = new ArrayList<>();
    ConcurrentSkipListMap<ByteBuf, PutWrapper> flushQueue = tmEntry.getFlushQueue();
    Collection<PutWrapper> putWrapperList = flushQueue.values();
    int writeIndex = 0;
    for(PutWrapper putWrapper : putWrapperList) {
      CompositeByteBuf buf = putWrapper.getPutPayload();
      // Sums the lengths of the payloads, so rows of 28 and 40 bytes give a writer index of 68.
      writeIndex += buf.writerIndex();
      payload.addComponent(buf);
      compRowList.add(putWrapper.getCompressedRow());
    }
    payload.writerIndex(writeIndex);

    Deferred<Dbserver.PutResponse> deferred;
    try {
      // The schema version comes from the tablet's table, found through reverseTabletMap.
      Fid tableFid = reverseTabletMap.get(tabletFid);
      long schemaVersion = tableSchemaCache.get(tableFid).getTableSchema().getVersion();
      // The put takes the combined payload's one reference; writing it releases the batch's buffers.
      deferred = putRequest(tabletFid, schemaVersion, compRowList, payload);
    } catch (Exception e) {
      // A batch that cannot be sent fails each of its puts with the error.
      deferred = Deferred.fromError(e);
    }

    // Chain the batched put's deferred to the deferred of every individual put in the batch.
    for(PutWrapper putWrapper : putWrapperList) {
      // Each put in the batch gets the same response or error, including the puts replaced earlier
      // and chained onto them.
      deferred.chain(putWrapper.getDeferred());
    }
    // Emptied after sending, so the next flush starts with an empty flush queue.
    flushQueue.clear();
  }
}
