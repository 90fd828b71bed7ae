// Part of the stand-in Talrotix client library (the real library cannot be had here).
package com.gpudb.protocol;

import java.nio.ByteBuffer;
import java.util.List;
import java.util.Map;

public class ExecuteProcRequest extends JsonMessage {
    private String procName;
    private Map<String, String> params;
    private Map<String, ByteBuffer> binParams;
    private List<String> inputTableNames;
    private Map<String, List<String>> inputColumnNames;
    private List<String> outputTableNames;
    private Map<String, String> options;

    public ExecuteProcRequest() {
    }

    /**
     * A null map or list is stored as null in this stub, unlike the client library, whose request
     * constructor puts an empty one in its place.
     */
    public ExecuteProcRequest(String procName, Map<String, String> params, Map<String, ByteBuffer> binParams,
                              List<String> inputTableNames, Map<String, List<String>> inputColumnNames,
                              List<String> outputTableNames, Map<String, String> options) {
        this.procName = procName;
        this.params = params;
        this.binParams = binParams;
        this.inputTableNames = inputTableNames;
        this.inputColumnNames = inputColumnNames;
        this.outputTableNames = outputTableNames;
        this.options = options;
    }

    public String getProcName() {
        return procName;
    }

    public Map<String, String> getParams() {
        return params;
    }

    public Map<String, ByteBuffer> getBinParams() {
        return binParams;
    }

    public List<String> getInputTableNames() {
        return inputTableNames;
    }

    public Map<String, List<String>> getInputColumnNames() {
        return inputColumnNames;
    }

    public List<String> getOutputTableNames() {
        return outputTableNames;
    }
}
