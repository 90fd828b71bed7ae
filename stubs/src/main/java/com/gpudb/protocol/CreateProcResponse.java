// Part of the stand-in Talrotix client library (the real library cannot be had here).
package com.gpudb.protocol;

public class CreateProcResponse extends JsonMessage {
    private String procName;

    public CreateProcResponse() {
    }

    public CreateProcResponse(String procName) {
        this.procName = procName;
    }

    public String getProcName() {
        return procName;
    }
}
