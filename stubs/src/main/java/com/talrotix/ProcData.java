// Stand-in for the Talrotix procedure API (the real one cannot be had here). The host starts each
// procedure process with TALROTIX_PROC_REQUEST naming a JSON file that it wrote for the run:
// request_info, params, input_data (the input tables, column by column) and results_file, where
// complete() writes the results. A process that ends without complete() has failed.
package com.talrotix;

import com.fasterxml.jackson.databind.JsonNode;
import com.gpudb.Json;
import com.gpudb.Type;

import java.io.File;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public final class ProcData {
    public static final String REQUEST_VARIABLE = "TALROTIX_PROC_REQUEST";

    public enum ColumnType {
        BOOLEAN, INT, INT8, INT16, LONG, TIMESTAMP, ULONG, FLOAT, DOUBLE, DECIMAL, DECIMAL12, DATE, TIME, DATETIME,
        CHAR1, CHAR2, CHAR4, CHAR8, CHAR16, CHAR32, CHAR64, CHAR128, CHAR256, STRING, JSON, ARRAY, UUID, VECTOR,
        BYTES
    }

    public static final class InputColumn {
        private final ColumnType type;
        private final JsonNode values;

        InputColumn(JsonNode column) {
            this.values = column.get("values");
            List<String> properties = new ArrayList<>();
            column.path("properties").forEach(p -> properties.add(p.asText()));
            Type.Column typeColumn = new Type.Column(column.get("name").asText(), Type.fromBaseType(column.get("type").asText()),
                                                     properties);
            this.type = typeOf(typeColumn);
        }

        private static ColumnType typeOf(Type.Column column) {
            switch (column.getColumnType()) {
                case INTEGER:
                    return ColumnType.INT;
                case WKB:
                    return ColumnType.BYTES;
                case WKT:
                    return ColumnType.STRING;
                case STRING:
                    for (String name : new String[] {"json", "uuid", "char1", "char2", "char4", "char8", "char16",
                                                     "char32", "char64", "char128", "char256"}) {
                        if (column.hasProperty(name)) {
                            return ColumnType.valueOf(name.toUpperCase());
                        }
                    }
                    return ColumnType.STRING;
                default:
                    return ColumnType.valueOf(column.getColumnType().name());
            }
        }

        public ColumnType getType() {
            return type;
        }

        private JsonNode value(long row) {
            return values.get((int) row);
        }

        public boolean isNull(long row) {
            return value(row).isNull();
        }

        public boolean getBoolean(long row) {
            return value(row).asInt() != 0;
        }

        public byte getByte(long row) {
            return (byte) value(row).asInt();
        }

        public short getShort(long row) {
            return (short) value(row).asInt();
        }

        public int getInt(long row) {
            return value(row).asInt();
        }

        public long getLong(long row) {
            return value(row).asLong();
        }

        public float getFloat(long row) {
            return (float) value(row).asDouble();
        }

        public double getDouble(long row) {
            return value(row).asDouble();
        }

        public BigInteger getBigInteger(long row) {
            return new BigInteger(value(row).asText());
        }

        public BigDecimal getBigDecimal(long row) {
            return new BigDecimal(value(row).asText());
        }

        public String getChar(long row) {
            return value(row).asText();
        }

        public String getVarString(long row) {
            return value(row).asText();
        }

        public UUID getUUID(long row) {
            return UUID.fromString(value(row).asText());
        }

        public byte[] getVarBytes(long row) {
            return Base64.getDecoder().decode(value(row).asText());
        }

        public String toString(long row) {
            return value(row).asText();
        }
    }

    public static final class InputTable {
        private final long size;
        private final List<InputColumn> columns = new ArrayList<>();

        InputTable(JsonNode table) {
            this.size = table.get("size").asLong();
            table.get("columns").forEach(column -> columns.add(new InputColumn(column)));
        }

        public long getSize() {
            return size;
        }

        public List<InputColumn> getColumns() {
            return columns;
        }
    }

    public static final class InputDataSet {
        private final List<InputTable> tables = new ArrayList<>();

        public InputTable getTable(int index) {
            return tables.get(index);
        }
    }

    private static ProcData instance;

    private final Map<String, String> requestInfo;
    private final Map<String, String> params;
    private final InputDataSet inputData = new InputDataSet();
    private final Map<String, String> results = new HashMap<>();
    private final String resultsFile;

    private ProcData(JsonNode request) {
        this.requestInfo = textMap(request.get("request_info"));
        this.params = textMap(request.get("params"));
        this.resultsFile = request.get("results_file").asText();
        request.path("input_data").forEach(table -> inputData.tables.add(new InputTable(table)));
    }

    private static Map<String, String> textMap(JsonNode node) {
        Map<String, String> map = new HashMap<>();
        node.fields().forEachRemaining(e -> map.put(e.getKey(), e.getValue().isNull() ? null : e.getValue().asText()));
        return map;
    }

    /** The request of this run, read once from the file that TALROTIX_PROC_REQUEST names. */
    public static synchronized ProcData get() {
        if (instance == null) {
            String path = System.getenv(REQUEST_VARIABLE);
            if (path == null) {
                throw new IllegalStateException(REQUEST_VARIABLE + " is not set: not started as a procedure");
            }
            try {
                instance = new ProcData(Json.MAPPER.readTree(new File(path)));
            } catch (Exception e) {
                throw new IllegalStateException("Unable to read the procedure request " + path + ": " + e.getMessage(), e);
            }
        }
        return instance;
    }

    public Map<String, String> getRequestInfo() {
        return requestInfo;
    }

    public Map<String, String> getParams() {
        return params;
    }

    public InputDataSet getInputData() {
        return inputData;
    }

    public Map<String, String> getResults() {
        return results;
    }

    /** Reports the run as complete, with its results. */
    public void complete() throws Exception {
        // Only the string results map is written. The real procedure API's complete() also hands
        // back the output table data and binary results, which this stub never collects.
        Json.MAPPER.writeValue(new File(resultsFile), results);
    }
}
