// Part of the stand-in Talrotix client library (the real library cannot be had here).
package com.gpudb.protocol;

public class CreateTypeResponse extends JsonMessage {
    private String typeId;

    public CreateTypeResponse() {
    }

    public CreateTypeResponse(String typeId) {
        this.typeId = typeId;
    }

    public String getTypeId() {
        return typeId;
    }
}
