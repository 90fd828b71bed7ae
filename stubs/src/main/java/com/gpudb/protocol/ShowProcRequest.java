// Part of the stand-in Talrotix client library (the real library cannot be had here).
package com.gpudb.protocol;

import java.util.Map;

public class ShowProcRequest extends JsonMessage {
    private String procName;
    private Map<String, String> options;

    public ShowProcRequest() {
    }

    public ShowProcRequest(String procName, Map<String, String> options) {
        this.procName = procName;
        this.options = options;
    }

    public String getProcName() {
        return procName;
    }

    public Map<String, String> getOptions() {
        return options;
    }
}
