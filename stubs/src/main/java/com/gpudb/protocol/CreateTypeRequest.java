// Part of the stand-in Talrotix client library (the real library cannot be had here).
package com.gpudb.protocol;

import java.util.List;
import java.util.Map;

public class CreateTypeRequest extends JsonMessage {
    private String typeDefinition;
    private String label;
    private Map<String, List<String>> properties;
    private Map<String, String> options;

    public CreateTypeRequest() {
    }

    /**
     * A null label, properties or options is stored as null in this stub, unlike the client
     * library, which puts an empty value in its place.
     */
    public CreateTypeRequest(String typeDefinition, String label, Map<String, List<String>> properties,
                             Map<String, String> options) {
        this.typeDefinition = typeDefinition;
        this.label = label;
        this.properties = properties;
        this.options = options;
    }

    public String getTypeDefinition() {
        return typeDefinition;
    }

    public String getLabel() {
        return label;
    }

    public Map<String, List<String>> getProperties() {
        return properties;
    }
}
