// Part of the stand-in Talrotix client library (the real library cannot be had here).
package com.gpudb.protocol;

import java.util.Map;

public class KillProcRequest extends JsonMessage {
    private String runId;
    private Map<String, String> options;

    public KillProcRequest() {
    }

    public KillProcRequest(String runId, Map<String, String> options) {
        this.runId = runId;
        this.options = options;
    }

    public String getRunId() {
        return runId;
    }
}
