// Stand-in for the Talrotix client library's record type (the real library cannot be had here).
// A type is a list of columns, each a base type (int, long, float, double, string or bytes, from
// its Java class) with properties such as nullable, char16, date, decimal(10,2), vector(3).
package com.gpudb;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.gpudb.protocol.ShowTableResponse;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class Type {
    private static final String[] BASE_TYPES = {"int", "long", "float", "double", "string", "bytes"};
    private static final Class<?>[] BASE_CLASSES = {Integer.class, Long.class, Float.class, Double.class,
                                                    String.class, ByteBuffer.class};

    public static class Column {
        public enum ColumnType {
            INTEGER, INT8, INT16, BOOLEAN, LONG, TIMESTAMP, FLOAT, DOUBLE, STRING, DATE, DATETIME, TIME,
            DECIMAL, ULONG, ARRAY, WKT, BYTES, WKB, VECTOR
        }

        private final String name;
        private final Class<?> type;
        private final List<String> properties;

        public Column(String name, Class<?> type, List<String> properties) {
            this.name = name;
            this.type = type;
            this.properties = (properties == null) ? new ArrayList<>() : properties;
        }

        public String getName() {
            return name;
        }

        public Class<?> getType() {
            return type;
        }

        public List<String> getProperties() {
            return properties;
        }

        /** The base type name of the column's class: int, long, float, double, string or bytes. */
        public String getBaseType() {
            for (int i = 0; i < BASE_CLASSES.length; i++) {
                if (BASE_CLASSES[i] == type) {
                    return BASE_TYPES[i];
                }
            }
            throw new IllegalArgumentException("Unsupported class " + type.getName() + " of column " + name);
        }

        /** True when one of the properties, taken case-insensitively, is the name or starts with "name(". */
        public boolean hasProperty(String property) {
            for (String p : properties) {
                String lower = p.trim().toLowerCase(Locale.ROOT);
                if (lower.equals(property) || lower.startsWith(property + "(")) {
                    return true;
                }
            }
            return false;
        }

        /** The column's kind, from its class and its properties. */
        public ColumnType getColumnType() {
            switch (getBaseType()) {
                case "int":
                    return hasProperty("boolean") ? ColumnType.BOOLEAN : hasProperty("int8") ? ColumnType.INT8
                           : hasProperty("int16") ? ColumnType.INT16 : ColumnType.INTEGER;
                case "long":
                    return hasProperty("timestamp") ? ColumnType.TIMESTAMP : ColumnType.LONG;
                case "float":
                    return ColumnType.FLOAT;
                case "double":
                    return ColumnType.DOUBLE;
                case "bytes":
                    return hasProperty("vector") ? ColumnType.VECTOR : hasProperty("wkt") ? ColumnType.WKB
                           : ColumnType.BYTES;
                default:
                    String[] names = {"datetime", "date", "time", "decimal", "ulong", "array", "wkt"};
                    ColumnType[] types = {ColumnType.DATETIME, ColumnType.DATE, ColumnType.TIME, ColumnType.DECIMAL,
                                          ColumnType.ULONG, ColumnType.ARRAY, ColumnType.WKT};
                    for (int i = 0; i < names.length; i++) {
                        if (hasProperty(names[i])) {
                            return types[i];
                        }
                    }
                    return ColumnType.STRING;
            }
        }

        public boolean isNullable() {
            return hasProperty("nullable");
        }
    }

    private final String label;
    private final List<Column> columns;

    /**
     * Columns are kept as given here, with no checks, unlike the client library's Type, which
     * refuses an empty column list or a duplicate column name with IllegalArgumentException.
     */
    public Type(String label, List<Column> columns) {
        this.label = label;
        this.columns = columns;
    }

    /** The type of an existing table. */
    public static Type fromTable(GPUdb gpudb, String tableName) throws GPUdbException {
        ShowTableResponse response = gpudb.showTable(tableName, new HashMap<>());
        return fromSchema(tableName, response.getTypeSchema(), response.getProperties());
    }

    /** A type registered with createType, by its id. */
    public static Type fromType(GPUdb gpudb, String typeId) throws GPUdbException {
        Map<String, Object> request = new HashMap<>();
        request.put("type_id", typeId);
        request.put("options", new HashMap<>());
        JsonNode response = gpudb.submitRequest("/show/types", request, JsonNode.class);
        Map<String, List<String>> properties = Json.MAPPER.convertValue(response.get("properties"),
                                                                        new TypeReference<Map<String, List<String>>>() { });
        return fromSchema(response.path("label").asText(""), response.path("type_schema").asText(), properties);
    }

    /** The Java class of a base type name: int, long, float, double, string or bytes. */
    public static Class<?> fromBaseType(String baseType) {
        int index = Arrays.asList(BASE_TYPES).indexOf(baseType);
        if (index < 0) {
            throw new IllegalArgumentException("Unsupported base type " + baseType);
        }
        return BASE_CLASSES[index];
    }

    /** Builds a type from a JSON record definition and the column properties. */
    public static Type fromSchema(String label, String schema, Map<String, List<String>> properties) throws GPUdbException {
        List<Column> columns = new ArrayList<>();
        try {
            for (JsonNode field : Json.MAPPER.readTree(schema).get("fields")) {
                String name = field.get("name").asText();
                JsonNode typeNode = field.get("type");
                boolean union = typeNode.isArray();
                String baseType = union ? typeNode.get(0).asText() : typeNode.asText();
                List<String> columnProperties = new ArrayList<>(
                    (properties == null) ? Collections.emptyList() : properties.getOrDefault(name, Collections.emptyList()));
                Column column = new Column(name, fromBaseType(baseType), columnProperties);
                if (union && !column.isNullable()) {
                    columnProperties.add("nullable");
                }
                columns.add(column);
            }
        } catch (Exception e) {
            throw new GPUdbException("Invalid type definition: " + e.getMessage(), e);
        }
        return new Type(label, columns);
    }

    public int getColumnCount() {
        return columns.size();
    }

    public List<Column> getColumns() {
        return columns;
    }

    public Column getColumn(int index) {
        return columns.get(index);
    }

    public int getColumnIndex(String name) {
        for (int i = 0; i < columns.size(); i++) {
            if (columns.get(i).getName().equals(name)) {
                return i;
            }
        }
        return -1;
    }

    /** The JSON record definition: a field a column, its base type joined with "null" when nullable. */
    public String getSchema() {
        ObjectNode schema = Json.MAPPER.createObjectNode();
        schema.put("type", "record");
        schema.put("name", "type_name");
        ArrayNode fields = schema.putArray("fields");
        for (Column column : columns) {
            ObjectNode field = fields.addObject();
            field.put("name", column.getName());
            if (column.isNullable()) {
                field.putArray("type").add(column.getBaseType()).add("null");
            } else {
                field.put("type", column.getBaseType());
            }
        }
        return schema.toString();
    }

    /** The column properties by column name. */
    public Map<String, List<String>> getProperties() {
        Map<String, List<String>> properties = new HashMap<>();
        for (Column column : columns) {
            properties.put(column.getName(), column.getProperties());
        }
        return properties;
    }

    @Override
    public String toString() {
        return "Type(label=" + label + ", schema=" + getSchema() + ", properties=" + getProperties() + ")";
    }
}
