// Stand-in for the Talrotix client library's KIFS file handler (the real library cannot be had
// here).
package com.gpudb.filesystem;

import com.fasterxml.jackson.databind.JsonNode;
import com.gpudb.GPUdb;
import com.gpudb.GPUdbException;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class GPUdbFileHandler {
    private final GPUdb gpudb;

    public GPUdbFileHandler(GPUdb gpudb) {
        this.gpudb = gpudb;
    }

    /** Writes the server's KIFS file (a path within KIFS) to localDir/file name. */
    public void download(String kifsPath, String localDir) throws GPUdbException {
        Map<String, Object> request = new HashMap<>();
        request.put("file_names", Collections.singletonList(kifsPath));
        request.put("options", new HashMap<>());
        JsonNode response = gpudb.submitRequest("/download/files", request, JsonNode.class);
        Path target = Paths.get(localDir).resolve(Paths.get(kifsPath).getFileName());
        try {
            Files.write(target, response.get("file_data").get(0).binaryValue());
        } catch (Exception e) {
            throw new GPUdbException("Unable to write " + target + ": " + e.getMessage(), e);
        }
    }
}
