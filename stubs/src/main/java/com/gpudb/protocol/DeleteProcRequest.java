// Part of the stand-in Talrotix client library (the real library cannot be had here).
package com.gpudb.protocol;

import java.util.Map;

public class DeleteProcRequest extends JsonMessage {
    private String procName;
    private Map<String, String> options;

    public DeleteProcRequest() {
    }

    public DeleteProcRequest(String procName, Map<String, String> options) {
        this.procName = procName;
        this.options = options;
    }

    public String getProcName() {
        return procName;
    }
}
