package com.galvitor.client.impl.msgs;

import com.galvitor.fs.proto.Dbserver;

import java.util.HashMap;

/**
 * Class representing a table schema entry for the table map.
 */
public class TableSchemaEntry {

    // GetTableSchemaResponse message.
    private Dbserver.GetTableSchemaResponse tableSchema;
    private HashMap<String, Integer> colFamilyMap;

    /**
     * Create new table schema entry instance from a table schema response.
     */
    public TableSchemaEntry(Dbserver.GetTableSchemaResponse tableSchema) {
        this.tableSchema = tableSchema;

        // Create column family map.
        colFamilyMap = new HashMap<String, Integer>();
        // If two families share a name, the later entry's id replaces the earlier one.
        for (Dbserver.ColumnFamilyAttr cfAttr : tableSchema.getCfAttrListList()) {
            colFamilyMap.put(cfAttr.getSchFamily().getName(), cfAttr.getSchFamily().getId());
        }
    }

    /**
     * Get schema of table.
     * @return Table schema, as a GetTableSchemaResponse message.
     */
    public Dbserver.GetTableSchemaResponse getTableSchema() {
        return tableSchema;
    }

    /**
     * Get id value for column family.
     */
    public int getColumnFamilyId(String cfName) {
        // An unknown name yields null, and unboxing it to int throws NullPointerException.
        return colFamilyMap.get(cfName);
    }
}
