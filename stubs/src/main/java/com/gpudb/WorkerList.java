// Stand-in for the Talrotix client library's worker list (the real library cannot be had here).
package com.gpudb;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;

public class WorkerList extends ArrayList<URL> {
    public WorkerList() {
    }

    /** The workers that the server lists in its system property conf.worker_http_server_urls. */
    public WorkerList(GPUdb gpudb) throws GPUdbException {
        String urls = gpudb.showSystemProperties(new HashMap<>()).getPropertyMap().get("conf.worker_http_server_urls");
        if (urls == null || urls.isEmpty()) {
            throw new GPUdbException("The server lists no workers");
        }
        for (String url : urls.split(";")) {
            try {
                add(new URL(url));
            } catch (MalformedURLException e) {
                throw new GPUdbException("Invalid worker URL " + url + ": " + e.getMessage(), e);
            }
        }
    }
}
