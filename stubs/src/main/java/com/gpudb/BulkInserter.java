// Stand-in for the Talrotix client library's bulk inserter (the real library cannot be had here).
// Records wait in a queue and are sent to /insert/records whenever batchSize of them wait, and
// on flush and close. Thread-safe: several tasks may share one inserter.
package com.gpudb;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class BulkInserter<T> implements AutoCloseable {
    /** An insert that failed: one record refused by the server, or a whole batch that could not be sent. */
    public static class InsertException extends GPUdbException {
        public InsertException(String message) {
            super(message);
        }
    }

    private final GPUdb gpudb;
    private final String tableName;
    private final Type type;
    private final int batchSize;
    private final Map<String, String> options;
    private final List<T> queue = new ArrayList<>();
    private final List<InsertException> errors = new ArrayList<>();
    private long countInserted;
    private long countUpdated;

    public BulkInserter(GPUdb gpudb, String tableName, Type type, int batchSize, Map<String, String> options,
                        WorkerList workers) throws GPUdbException {
        this.gpudb = gpudb;
        this.tableName = tableName;
        this.type = type;
        this.batchSize = Math.max(1, batchSize);
        this.options = (options == null) ? new HashMap<>() : options;
    }

    public synchronized void insert(T record) throws InsertException {
        queue.add(record);
        if (queue.size() >= batchSize) {
            flush();
        }
    }

    public synchronized void insert(List<T> records) throws InsertException {
        for (T record : records) {
            insert(record);
        }
    }

    /** Sends every waiting record. */
    public synchronized void flush() throws InsertException {
        if (queue.isEmpty()) {
            return;
        }
        List<Map<String, Object>> records = new ArrayList<>();
        for (T record : queue) {
            GenericRecord genericRecord = (GenericRecord) record;
            Map<String, Object> values = new LinkedHashMap<>();
            for (int i = 0; i < type.getColumnCount(); i++) {
                values.put(type.getColumn(i).getName(), genericRecord.get(i));
            }
            records.add(values);
        }
        queue.clear();
        Map<String, Object> request = new HashMap<>();
        request.put("table_name", tableName);
        request.put("records", records);
        request.put("options", options);
        JsonNode response;
        try {
            response = gpudb.submitRequest("/insert/records", request, JsonNode.class);
        } catch (GPUdbException e) {
            throw new InsertException(e.getMessage());
        }
        countInserted += response.path("count_inserted").asLong();
        countUpdated += response.path("count_updated").asLong();
        for (JsonNode error : response.path("errors")) {
            errors.add(new InsertException(error.asText()));
        }
    }

    @Override
    public void close() throws InsertException {
        flush();
    }

    public synchronized long getCountInserted() {
        return countInserted;
    }

    public synchronized long getCountUpdated() {
        return countUpdated;
    }

    /** The errors of the records refused since the last call; each error is handed out once. */
    public synchronized List<InsertException> getErrors() {
        List<InsertException> result = new ArrayList<>(errors);
        errors.clear();
        return result;
    }
}
