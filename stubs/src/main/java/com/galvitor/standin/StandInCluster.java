/*
 * StandInCluster serves the client's RPC framing on loopback only. Its CLDB answers just master,
 * root container and container lookups, and its file server answers a small set of namespace and
 * table procedures. Any other procedure raises an IOException that closes the connection without a
 * reply. Every container it reports lives on its one file server, and all tables and rows are held
 * in memory, so they are lost when the process exits, unlike a real cluster, which stores them on
 * disk across many servers.
 */
package com.galvitor.standin;

import com.galvitor.client.impl.Constant;
import com.galvitor.client.impl.util.ByteBufReader;
import com.galvitor.fs.cldb.proto.CLDBProto;
import com.galvitor.fs.proto.Common;
import com.galvitor.fs.proto.Dbserver;
import com.galvitor.fs.proto.Fileserver;
import com.galvitor.utils.Crypto;
import com.google.protobuf.ByteString;
import com.google.protobuf.MessageLite;

import io.netty.buffer.Unpooled;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.TreeMap;

import mapr.fs.Rpcheader;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Stand-in cluster: a CLDB and one file server, in memory, for running the client where no real
 * cluster can be had. It listens on 127.0.0.1 only, speaks the client's RPC framing and keeps one
 * namespace whose root directory is fid (2049, 16, 2); tables live there and their tablets in
 * container 2050 of the same server. Each status is an errno number, 0 on success.
 * <p>
 * Run: {@code mvn -B compile exec:java -Dexec.mainClass=com.galvitor.standin.StandInCluster
 * [-Dexec.args="<cldb port> <file server port>"]}; the ports default to 7222 and 5660.
 */
public class StandInCluster {
    private static final Logger logger = LoggerFactory.getLogger(StandInCluster.class);

    private static final int ENOENT = 2;
    private static final int EEXIST = 17;
    private static final int ENOTDIR = 20;
    private static final int EINVAL = 22;

    private static final int ROOT_CONTAINER = Constant.ROOT_VOLUME_NAME_CONTAINER_ID;
    private static final int TABLET_CONTAINER = ROOT_CONTAINER + 1;
    private static final int LOOPBACK = 0x7F000001;

    private static final class Node {
        final Common.FidMsg fid;
        final String path;
        final Fileserver.FileType type;
        final Map<String, Common.FidMsg> children = new HashMap<>();
        ByteString uuid;
        long version;
        Dbserver.TableAttr attr;
        final List<Dbserver.SchemaFamily> families = new ArrayList<>();
        final List<Tablet> tablets = new ArrayList<>();

        Node(Common.FidMsg fid, String path, Fileserver.FileType type) {
            this.fid = fid;
            this.path = path;
            this.type = type;
        }
    }

    private static final class Tablet {
        final Common.FidMsg fid;
        final Node table;
        final ByteString startKey;
        final ByteString endKey;
        final TreeMap<ByteString, ByteString> rows = new TreeMap<>(ByteString.unsignedLexicographicalComparator());

        Tablet(Common.FidMsg fid, Node table, ByteString startKey, ByteString endKey) {
            this.fid = fid;
            this.table = table;
            this.startKey = startKey;
            this.endKey = endKey;
        }

        boolean holds(ByteString key) {
            return ByteString.unsignedLexicographicalComparator().compare(startKey, key) <= 0
                && (endKey.isEmpty() || ByteString.unsignedLexicographicalComparator().compare(key, endKey) < 0);
        }
    }

    private final int cldbPort;
    private final int fileServerPort;
    private final Common.Server fileServer;
    private final Map<Common.FidMsg, Node> nodes = new HashMap<>();
    private final Map<Common.FidMsg, Tablet> tablets = new HashMap<>();
    private final Random random = new Random();
    /** Every new table and tablet takes the next inum after the root directory's. */
    private int nextInum = Constant.DEFAULT_VOLUME_ROOT_DIR_C_INUM + 1;
    private final List<ServerSocket> listeners = new ArrayList<>();

    public StandInCluster(int cldbPort, int fileServerPort) {
        this.cldbPort = cldbPort;
        this.fileServerPort = fileServerPort;
        this.fileServer = Common.Server.newBuilder()
            .addIps(Common.IPAddress.newBuilder().setHost(LOOPBACK).setPort(fileServerPort))
            .setServerId(1)
            .build();
        final Common.FidMsg rootFid = fid(ROOT_CONTAINER, Constant.DEFAULT_VOLUME_ROOT_DIR_C_INUM);
        nodes.put(rootFid, new Node(rootFid, "", Fileserver.FileType.FTDir));
    }

    public static void main(String[] args) throws Exception {
        final int cldbPort = args.length > 0 ? Integer.parseInt(args[0]) : 7222;
        final int fileServerPort = args.length > 1 ? Integer.parseInt(args[1]) : Constant.DEFAULT_MAPR_FILESERVER_PORT;
        new StandInCluster(cldbPort, fileServerPort).start();
        // The listeners are daemon threads: the program runs until it is stopped.
        Thread.currentThread().join();
    }

    public void start() throws IOException {
        listen(cldbPort, true);
        listen(fileServerPort, false);
        logger.info("Stand-in cluster: CLDB on 127.0.0.1:{}, file server on 127.0.0.1:{}", cldbPort, fileServerPort);
    }

    public void stop() throws IOException {
        for (ServerSocket listener : listeners) {
            listener.close();
        }
    }

    private void listen(int port, boolean cldb) throws IOException {
        final ServerSocket listener = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        listeners.add(listener);
        daemon(() -> {
            try {
                while (true) {
                    final Socket socket = listener.accept();
                    daemon(() -> serve(socket, cldb));
                }
            } catch (IOException e) {
                logger.debug("Listener on port {} closed", port);
            }
        });
    }

    private static void daemon(Runnable runnable) {
        final Thread thread = new Thread(runnable);
        thread.setDaemon(true);
        thread.start();
    }

    /**
     * Reads frames until the peer closes: 4-byte big-endian length; 2-byte big-endian header
     * length; 3-byte little-endian request length; the XOR bytes of header and request; the header;
     * the request; the payload, if any.
     */
    private void serve(Socket socket, boolean cldb) {
        try (Socket s = socket;
             DataInputStream in = new DataInputStream(new BufferedInputStream(s.getInputStream()));
             DataOutputStream out = new DataOutputStream(new BufferedOutputStream(s.getOutputStream()))) {
            while (true) {
                final ByteBuffer frame = ByteBuffer.wrap(new byte[in.readInt()]);
                in.readFully(frame.array());
                final int hdrLen = frame.getShort() & 0xFFFF;
                final int reqLen = (frame.get() & 0xFF) | (frame.get() & 0xFF) << 8 | (frame.get() & 0xFF) << 16;
                final byte hdrXor = frame.get();
                final byte reqXor = frame.get();
                final byte[] hdrBytes = new byte[hdrLen];
                final byte[] reqBytes = new byte[reqLen];
                final byte[] payload = new byte[frame.get(hdrBytes).get(reqBytes).remaining()];
                frame.get(payload);
                if (hdrXor != Crypto.computeXor(hdrBytes) || reqXor != Crypto.computeXor(reqBytes)) {
                    throw new IOException("XOR mismatch in a request frame");
                }
                final Rpcheader.RpcHeader hdr = Rpcheader.RpcHeader.parseFrom(hdrBytes);
                final int program = hdr.getProgramProc() >>> 16;
                if (cldb != (program == Common.MapRProgramId.CldbProgramId.getNumber())) {
                    throw new IOException("Program " + program + " is not served on this port");
                }
                final MessageLite resp = handle(program, hdr.getProgramProc() & 0xFFFF, reqBytes, payload);
                write(out, hdr.toBuilder().setRequest(false).build().toByteArray(), resp.toByteArray());
            }
        } catch (IOException e) {
            logger.debug("Connection ended: {}", e.toString());
        }
    }

    private static void write(DataOutputStream out, byte[] hdr, byte[] resp) throws IOException {
        out.writeInt(7 + hdr.length + resp.length);
        out.writeShort(hdr.length);
        out.write(resp.length & 0xFF);
        out.write((resp.length >> 8) & 0xFF);
        out.write((resp.length >> 16) & 0xFF);
        out.write(Crypto.computeXor(hdr));
        out.write(Crypto.computeXor(resp));
        out.write(hdr);
        out.write(resp);
        out.flush();
    }

    private synchronized MessageLite handle(int program, int proc, byte[] req, byte[] payload) throws IOException {
        if (program == Common.MapRProgramId.CldbProgramId.getNumber()) {
            switch (CLDBProto.CLDBProg.forNumber(proc)) {
            case IsCLDBMasterProc:
                return CLDBProto.isCLDBMasterResponse.newBuilder().setStatus(0).setIsMaster(true)
                    .setCurrentMaster("127.0.0.1:" + cldbPort).build();
            case ContainerRootLookupProc:
                return containerRootLookup(CLDBProto.ContainerRootLookupRequest.parseFrom(req));
            case ContainerLookupProc:
                return containerLookup(CLDBProto.ContainerLookupRequest.parseFrom(req));
            default:
                break;
            }
        } else if (program == Common.MapRProgramId.FileServerProgramId.getNumber()) {
            switch (Fileserver.FSProg.forNumber(proc)) {
            case LookupProc:
                return lookup(Fileserver.LookupRequest.parseFrom(req));
            case PathWalkPlusProc:
                return pathWalkPlus(Fileserver.PathWalkPlusRequest.parseFrom(req));
            case GetattrProc:
                return getattr(Fileserver.GetattrRequest.parseFrom(req));
            case UnlinkProc:
                return unlink(Fileserver.UnlinkRequest.parseFrom(req));
            default:
                break;
            }
        } else if (program == Common.MapRProgramId.DBServerProgramId.getNumber()) {
            switch (Dbserver.DBProg.forNumber(proc)) {
            case TableCreateProc:
                return tableCreate(Dbserver.TableCreateRequest.parseFrom(req));
            case ColumnFamilyCreateProc:
                return columnFamilyCreate(Dbserver.ColumnFamilyCreateRequest.parseFrom(req));
            case ColumnFamilyScanProc:
                return columnFamilyScan(Dbserver.ColumnFamilyScanRequest.parseFrom(req));
            case GetTableSchemaProc:
                return getTableSchema(Dbserver.GetTableSchemaRequest.parseFrom(req));
            case TabletLookupProc:
                return tabletLookup(Dbserver.TabletLookupRequest.parseFrom(req));
            case PutProc:
                return put(Dbserver.PutRequest.parseFrom(req), payload);
            default:
                break;
            }
        }
        throw new IOException("Unknown procedure " + program + ":" + proc);
    }

    private CLDBProto.ContainerInfo container(int containerId) {
        return CLDBProto.ContainerInfo.newBuilder().setContainerId(containerId).setMServer(fileServer).build();
    }

    private MessageLite containerRootLookup(CLDBProto.ContainerRootLookupRequest req) {
        if (!req.getRootPath().equals(Constant.ROOT_VOLUME_NAME)) {
            return CLDBProto.ContainerRootLookupResponse.newBuilder().setStatus(ENOENT).build();
        }
        return CLDBProto.ContainerRootLookupResponse.newBuilder().setStatus(0)
            .setContainer(container(ROOT_CONTAINER)).build();
    }

    private MessageLite containerLookup(CLDBProto.ContainerLookupRequest req) {
        final CLDBProto.ContainerLookupResponse.Builder resp = CLDBProto.ContainerLookupResponse.newBuilder();
        for (int containerId : req.getContainerIdList()) {
            if (containerId != ROOT_CONTAINER && containerId != TABLET_CONTAINER) {
                return resp.clear().setStatus(ENOENT).build();
            }
            resp.addContainers(container(containerId));
        }
        return resp.setStatus(0).build();
    }

    private static Common.FidMsg fid(int cid, int inum) {
        return Common.FidMsg.newBuilder().setCid(cid).setCinum(inum).setUniq(Constant.DEFAULT_VOLUME_ROOT_DIR_UNIQ).build();
    }

    private Node node(Common.FidMsg fid, Fileserver.FileType type) {
        final Node node = nodes.get(fid);
        return node != null && node.type == type ? node : null;
    }

    private MessageLite lookup(Fileserver.LookupRequest req) {
        final Node dir = node(req.getParent(), Fileserver.FileType.FTDir);
        final Common.FidMsg child = dir == null ? null : dir.children.get(req.getName());
        if (child == null) {
            return Fileserver.LookupResponse.newBuilder().setStatus(dir == null ? ENOTDIR : ENOENT).build();
        }
        return Fileserver.LookupResponse.newBuilder().setStatus(0).setChild(child).build();
    }

    private MessageLite pathWalkPlus(Fileserver.PathWalkPlusRequest req) {
        Node node = nodes.get(req.getParent());
        for (String name : req.getPathComponentsList()) {
            if (node == null || name.equals(".")) {
                continue;
            }
            node = node.type == Fileserver.FileType.FTDir ? nodes.get(node.children.get(name)) : null;
        }
        if (node == null) {
            return Fileserver.PathWalkPlusResponse.newBuilder().setStatus(ENOENT)
                .setPstatus(Fileserver.PathWalkStatus.WalkNotFound).build();
        }
        return Fileserver.PathWalkPlusResponse.newBuilder().setStatus(0)
            .setPstatus(Fileserver.PathWalkStatus.WalkDone)
            .addPresult(Fileserver.PathWalkResult.newBuilder().setNode(node.fid)).build();
    }

    private MessageLite getattr(Fileserver.GetattrRequest req) {
        final Node node = nodes.get(req.getNode());
        if (node == null) {
            return Fileserver.GetattrResponse.newBuilder().setStatus(ENOENT).build();
        }
        final Fileserver.GetattrResponse.Builder resp = Fileserver.GetattrResponse.newBuilder().setStatus(0)
            .setType(node.type);
        return node.attr == null ? resp.build() : resp.setTableAttr(node.attr).build();
    }

    private MessageLite unlink(Fileserver.UnlinkRequest req) {
        final Node dir = node(req.getParent(), Fileserver.FileType.FTDir);
        final Common.FidMsg child = dir == null ? null : dir.children.remove(req.getName());
        if (child == null) {
            return Fileserver.UnlinkResponse.newBuilder().setStatus(dir == null ? ENOTDIR : ENOENT).build();
        }
        for (Tablet tablet : nodes.remove(child).tablets) {
            tablets.remove(tablet.fid);
        }
        return Fileserver.UnlinkResponse.newBuilder().setStatus(0).build();
    }

    private MessageLite tableCreate(Dbserver.TableCreateRequest req) {
        final Node dir = node(req.getParent(), Fileserver.FileType.FTDir);
        if (dir == null || dir.children.containsKey(req.getName())) {
            return Dbserver.TableCreateResponse.newBuilder().setStatus(dir == null ? ENOTDIR : EEXIST).build();
        }
        final Node table = new Node(fid(ROOT_CONTAINER, nextInum++), dir.path + "/" + req.getName(),
            Fileserver.FileType.FTTable);
        final byte[] uuid = new byte[16];
        random.nextBytes(uuid);
        table.uuid = ByteString.copyFrom(uuid);
        table.version = 1;
        table.attr = req.getTAttr();
        // Each table gets one tablet spanning all keys, from the empty start key to the empty end
        // key, and it is never split. In a real MapR-DB table, tablets split as they grow, so
        // lookups and puts here never meet a second tablet.
        final Tablet tablet = new Tablet(fid(TABLET_CONTAINER, nextInum++), table, ByteString.EMPTY, ByteString.EMPTY);
        table.tablets.add(tablet);
        tablets.put(tablet.fid, tablet);
        nodes.put(table.fid, table);
        dir.children.put(req.getName(), table.fid);
        return Dbserver.TableCreateResponse.newBuilder().setStatus(0).setChild(table.fid).build();
    }

    private List<Dbserver.ColumnFamilyAttr> families(Node table) {
        final List<Dbserver.ColumnFamilyAttr> attrs = new ArrayList<>();
        for (Dbserver.SchemaFamily family : table.families) {
            attrs.add(Dbserver.ColumnFamilyAttr.newBuilder().setSchFamily(family).build());
        }
        return attrs;
    }

    private MessageLite columnFamilyCreate(Dbserver.ColumnFamilyCreateRequest req) {
        final Node table = node(req.getTable(), Fileserver.FileType.FTTable);
        if (table == null) {
            return Dbserver.ColumnFamilyCreateResponse.newBuilder().setStatus(ENOENT).build();
        }
        for (Dbserver.SchemaFamily family : table.families) {
            if (family.getName().equals(req.getSchFamily().getName())) {
                return Dbserver.ColumnFamilyCreateResponse.newBuilder().setStatus(EEXIST).build();
            }
        }
        table.families.add(req.getSchFamily().toBuilder().setId(table.families.size() + 1).build());
        table.version++;
        return Dbserver.ColumnFamilyCreateResponse.newBuilder().setStatus(0).build();
    }

    private MessageLite columnFamilyScan(Dbserver.ColumnFamilyScanRequest req) {
        final Node table = node(req.getTable(), Fileserver.FileType.FTTable);
        if (table == null) {
            return Dbserver.ColumnFamilyScanResponse.newBuilder().setStatus(ENOENT).build();
        }
        return Dbserver.ColumnFamilyScanResponse.newBuilder().setStatus(0).addAllCfAttrList(families(table)).build();
    }

    private MessageLite getTableSchema(Dbserver.GetTableSchemaRequest req) {
        final Node table = node(req.getTable(), Fileserver.FileType.FTTable);
        if (table == null) {
            return Dbserver.GetTableSchemaResponse.newBuilder().setStatus(ENOENT).build();
        }
        final Dbserver.GetTableSchemaResponse.Builder resp = Dbserver.GetTableSchemaResponse.newBuilder()
            .setStatus(0).setUuid(table.uuid).setVersion(table.version);
        if (req.getWantCfs()) {
            resp.addAllCfAttrList(families(table));
        }
        if (req.getWantAttr()) {
            resp.setAttr(table.attr);
        }
        return resp.build();
    }

    private MessageLite tabletLookup(Dbserver.TabletLookupRequest req) {
        final Node table = node(req.getTable(), Fileserver.FileType.FTTable);
        if (table == null) {
            return Dbserver.TabletLookupResponse.newBuilder().setStatus(ENOENT).build();
        }
        final Dbserver.TabletLookupResponse.Builder resp = Dbserver.TabletLookupResponse.newBuilder().setStatus(0)
            .setNumTotalTablets(table.tablets.size());
        boolean found = false;
        for (Tablet tablet : table.tablets) {
            found = found || tablet.holds(req.getKey());
            if (found && resp.getDescCount() < req.getNumfids()) {
                resp.addDesc(Dbserver.TabletDesc.newBuilder().setFid(tablet.fid)
                    .setStartKey(tablet.startKey).setEndKey(tablet.endKey));
            }
        }
        return resp.build();
    }

    /**
     * Checks every row first and stores the batch only when all of them are sound: each row is its
     * key and then its value in the payload, its check taken over both read little-endian.
     */
    private MessageLite put(Dbserver.PutRequest req, byte[] payload) {
        final Tablet tablet = tablets.get(req.getTablet());
        final int status;
        final Map<ByteString, ByteString> batch = new TreeMap<>(ByteString.unsignedLexicographicalComparator());
        if (tablet == null) {
            status = ENOENT;
        } else if (req.getSchemaVersion() != tablet.table.version) {
            status = Constant.ESTALE;
        } else {
            status = splitRows(req, payload, tablet, batch);
        }
        if (status != 0) {
            return Dbserver.PutResponse.newBuilder().setStatus(status).build();
        }
        for (Map.Entry<ByteString, ByteString> row : batch.entrySet()) {
            tablet.rows.put(row.getKey(), row.getValue());
            logger.info("{}: stored row {} = {}", tablet.table.path, row.getKey().toStringUtf8(),
                row.getValue().toStringUtf8());
        }
        return Dbserver.PutResponse.newBuilder().setStatus(0).build();
    }

    private static int splitRows(Dbserver.PutRequest req, byte[] payload, Tablet tablet, Map<ByteString, ByteString> batch) {
        int offset = 0;
        for (Dbserver.CompressedRow row : req.getCompressedRowsList()) {
            final int keyLen = row.getCompressedKeyLength();
            final int rowLen = row.getPayloadLength();
            if (keyLen > rowLen || rowLen > payload.length - offset
                || !row.getUuidsList().equals(Arrays.asList(tablet.table.uuid))) {
                return EINVAL;
            }
            final int crc = Crypto.computeXorCrc32Unalign(
                ByteBufReader.wrap(Unpooled.wrappedBuffer(payload, offset, rowLen)).setOrder(ByteOrder.LITTLE_ENDIAN));
            if (crc != row.getCrc()) {
                return EINVAL;
            }
            final ByteString key = ByteString.copyFrom(payload, offset, keyLen);
            if (!tablet.holds(key)) {
                return Constant.ERANGE;
            }
            batch.put(key, ByteString.copyFrom(payload, offset + keyLen, rowLen - keyLen));
            offset += rowLen;
        }
        return offset == payload.length ? 0 : EINVAL;
    }
}
