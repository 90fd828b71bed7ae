// Part of the stand-in Talrotix client library (the real library cannot be had here).
package com.gpudb.protocol;

public class ExecuteProcResponse extends JsonMessage {
    private String runId;

    public ExecuteProcResponse() {
    }

    public ExecuteProcResponse(String runId) {
        this.runId = runId;
    }

    public String getRunId() {
        return runId;
    }
}
