package com.galvitor.client.examples;

import com.galvitor.client.ConnectionFactory;
import com.galvitor.client.db.Table;
import com.galvitor.client.exceptions.MapRClientException;
import com.galvitor.client.impl.MapRClient;
import com.galvitor.fs.proto.Dbserver;

import org.ojai.Document;
import org.ojai.json.Json;

/**
 * Puts JSON documents into a table, creating the table when it does not exist yet, and prints one
 * line per document with its _id and the put's status (0 when it was stored).
 * <p>
 * Arguments: {@code <cldb quorum, or - for mapr-clusters.conf> <table path> <JSON document>...}
 */
public class InsertDocuments {

    public static void main(String[] args) throws Exception {
        if (args.length < 3) {
            System.err.println("Usage: InsertDocuments <cldb quorum, or - for mapr-clusters.conf> <table path> <JSON document>...");
            System.exit(2);
        }
        final MapRClient client = (MapRClient) (args[0].equals("-")
            ? ConnectionFactory.getConnection()
            : ConnectionFactory.getConnection(args[0]));
        client.start();
        try {
            Table table;
            try {
                table = client.getTable(args[1]);
                System.out.println("Opened " + args[1]);
            } catch (MapRClientException e) {
                table = client.createTable(args[1]);
                System.out.println("Created " + args[1]);
            }
            for (int i = 2; i < args.length; i++) {
                final Document doc = Json.newDocument(args[i]);
                final Dbserver.PutResponse resp = (Dbserver.PutResponse) table.insertOrReplaceAsync(doc).join();
                System.out.println(doc.getId() + ": status " + resp.getStatus());
            }
        } finally {
            client.stop();
        }
    }
}
