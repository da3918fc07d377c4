package com.galvitor.client;

import com.galvitor.client.db.Table;
import com.galvitor.client.exceptions.MapRClientException;

/**
 * Low level interface to MapR Tables. The returned implementations are threads safe.
 */
public interface Connection {

    /**
     * Get an existing MapR Table.
     *
     * @param tableName fully qualified path of the MapR Table
     * @return Table
     */
    Table getTable(String tableName) throws MapRClientException;

    /**
     * Creates and returns a new table.
     *
     * @param tableName     path of the new table
     * @return Table
     */
    Table createTable(String tableName) throws MapRClientException;
}
