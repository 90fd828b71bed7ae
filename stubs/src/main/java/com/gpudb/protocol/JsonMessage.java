// Part of the stand-in Talrotix client library: the base of the request and response classes.
package com.gpudb.protocol;

import com.gpudb.Json;

public abstract class JsonMessage {
    @Override
    public String toString() {
        return Json.write(this);
    }
}
