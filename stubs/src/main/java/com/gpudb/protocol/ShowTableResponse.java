// Part of the stand-in Talrotix client library (the real library cannot be had here).
package com.gpudb.protocol;

import java.util.List;
import java.util.Map;

/** A table's type (its JSON record definition and column properties) and, with get_sizes, its row count. */
public class ShowTableResponse extends JsonMessage {
    private String tableName;
    private String typeSchema;
    private Map<String, List<String>> properties;
    private long totalSize;

    public ShowTableResponse() {
    }

    public ShowTableResponse(String tableName, String typeSchema, Map<String, List<String>> properties, long totalSize) {
        this.tableName = tableName;
        this.typeSchema = typeSchema;
        this.properties = properties;
        this.totalSize = totalSize;
    }

    public String getTypeSchema() {
        return typeSchema;
    }

    public Map<String, List<String>> getProperties() {
        return properties;
    }

    public long getTotalSize() {
        return totalSize;
    }
}
