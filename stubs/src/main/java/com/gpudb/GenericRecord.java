// Stand-in for the Talrotix client library's record (the real library cannot be had here): the
// values of one row of a type, by column position.
package com.gpudb;

import java.lang.reflect.Array;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class GenericRecord {
    private final Type type;
    private final Object[] values;

    public GenericRecord(Type type) {
        this.type = type;
        this.values = new Object[type.getColumnCount()];
    }

    public Type getType() {
        return type;
    }

    public Object get(int index) {
        return values[index];
    }

    public void put(int index, Object value) {
        values[index] = value;
    }

    /** Stores the array, of any element type, as the text of a JSON array in the named column. */
    public void putArray(String columnName, Object array) throws GPUdbException {
        try {
            values[columnIndex(columnName)] = Json.MAPPER.writeValueAsString(array);
        } catch (com.fasterxml.jackson.core.JsonProcessingException e) {
            throw new GPUdbException("Unable to write array of column " + columnName + ": " + e.getMessage(), e);
        }
    }

    /** Stores the numbers of the array as 4-byte floats in native byte order in the named column. */
    public void putVector(String columnName, Object array) {
        int length = Array.getLength(array);
        ByteBuffer buffer = ByteBuffer.allocate(length * 4).order(ByteOrder.nativeOrder());
        for (int i = 0; i < length; i++) {
            buffer.putFloat(((Number) Array.get(array, i)).floatValue());
        }
        buffer.flip();
        values[columnIndex(columnName)] = buffer;
    }

    private int columnIndex(String columnName) {
        int index = type.getColumnIndex(columnName);
        if (index < 0) {
            throw new IllegalArgumentException("Column " + columnName + " does not exist in the record type");
        }
        return index;
    }
}
