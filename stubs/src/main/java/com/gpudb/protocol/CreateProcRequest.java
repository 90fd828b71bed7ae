// Part of the stand-in Talrotix client library (the real library cannot be had here).
package com.gpudb.protocol;

import java.nio.ByteBuffer;
import java.util.List;
import java.util.Map;

public class CreateProcRequest extends JsonMessage {
    private String procName;
    private String executionMode;
    private Map<String, ByteBuffer> files;
    private String command;
    private List<String> args;
    private Map<String, String> options;

    public CreateProcRequest() {
    }

    /**
     * A null argument is stored as null in this stub, unlike the client library, whose request
     * constructor puts an empty string, list or map in its place.
     */
    public CreateProcRequest(String procName, String executionMode, Map<String, ByteBuffer> files,
                             String command, List<String> args, Map<String, String> options) {
        this.procName = procName;
        this.executionMode = executionMode;
        this.files = files;
        this.command = command;
        this.args = args;
        this.options = options;
    }

    public String getProcName() {
        return procName;
    }

    public String getExecutionMode() {
        return executionMode;
    }

    public Map<String, ByteBuffer> getFiles() {
        return files;
    }

    public String getCommand() {
        return command;
    }

    public List<String> getArgs() {
        return args;
    }

    public Map<String, String> getOptions() {
        return options;
    }
}
