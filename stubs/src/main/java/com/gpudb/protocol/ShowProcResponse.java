// Part of the stand-in Talrotix client library (the real library cannot be had here).
package com.gpudb.protocol;

import java.nio.ByteBuffer;
import java.util.List;
import java.util.Map;

/** The procedures, one entry a procedure in each list. */
public class ShowProcResponse extends JsonMessage {
    private List<String> procNames;
    private List<String> executionModes;
    private List<Map<String, ByteBuffer>> files;
    private List<String> commands;
    private List<List<String>> args;
    private List<Map<String, String>> options;

    public ShowProcResponse() {
    }

    public ShowProcResponse(List<String> procNames, List<String> executionModes, List<Map<String, ByteBuffer>> files,
                            List<String> commands, List<List<String>> args, List<Map<String, String>> options) {
        this.procNames = procNames;
        this.executionModes = executionModes;
        this.files = files;
        this.commands = commands;
        this.args = args;
        this.options = options;
    }

    public List<String> getProcNames() {
        return procNames;
    }

    public List<String> getExecutionModes() {
        return executionModes;
    }

    public List<Map<String, ByteBuffer>> getFiles() {
        return files;
    }

    public List<String> getCommands() {
        return commands;
    }

    public List<List<String>> getArgs() {
        return args;
    }
}
