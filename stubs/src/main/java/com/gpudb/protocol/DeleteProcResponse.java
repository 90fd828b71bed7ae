// Part of the stand-in Talrotix client library (the real library cannot be had here).
package com.gpudb.protocol;

public class DeleteProcResponse extends JsonMessage {
    private String procName;

    public DeleteProcResponse() {
    }

    public DeleteProcResponse(String procName) {
        this.procName = procName;
    }

    public String getProcName() {
        return procName;
    }
}
