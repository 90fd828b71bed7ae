// Part of the stand-in Talrotix client library (the real library cannot be had here).
package com.gpudb.protocol;

import java.util.Map;

public class ShowSystemPropertiesResponse extends JsonMessage {
    private Map<String, String> propertyMap;

    public ShowSystemPropertiesResponse() {
    }

    public ShowSystemPropertiesResponse(Map<String, String> propertyMap) {
        this.propertyMap = propertyMap;
    }

    public Map<String, String> getPropertyMap() {
        return propertyMap;
    }
}
