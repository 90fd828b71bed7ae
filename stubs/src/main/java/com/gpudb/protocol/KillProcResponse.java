// Part of the stand-in Talrotix client library (the real library cannot be had here).
package com.gpudb.protocol;

import java.util.List;

public class KillProcResponse extends JsonMessage {
    private List<String> runIds;

    public KillProcResponse() {
    }

    public KillProcResponse(List<String> runIds) {
        this.runIds = runIds;
    }
}
