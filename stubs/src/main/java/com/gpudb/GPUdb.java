// Stand-in for the Talrotix client library's connection (the real library cannot be had here).
package com.gpudb;

import com.gpudb.protocol.CreateProcRequest;
import com.gpudb.protocol.CreateProcResponse;
import com.gpudb.protocol.CreateTypeRequest;
import com.gpudb.protocol.CreateTypeResponse;
import com.gpudb.protocol.DeleteProcRequest;
import com.gpudb.protocol.DeleteProcResponse;
import com.gpudb.protocol.ExecuteProcRequest;
import com.gpudb.protocol.ExecuteProcResponse;
import com.gpudb.protocol.KillProcRequest;
import com.gpudb.protocol.KillProcResponse;
import com.gpudb.protocol.ShowProcRequest;
import com.gpudb.protocol.ShowProcResponse;
import com.gpudb.protocol.ShowProcStatusRequest;
import com.gpudb.protocol.ShowProcStatusResponse;
import com.gpudb.protocol.ShowSystemPropertiesResponse;
import com.gpudb.protocol.ShowTableResponse;

import java.util.HashMap;
import java.util.Map;

/**
 * Only these calls exist in this stub, and each one posts JSON. The library's class has many more
 * calls and encodes its requests in binary Avro by default.
 */
public class GPUdb extends GPUdbBase {
    public GPUdb(String url) throws GPUdbException {
        super(url, null);
    }

    public GPUdb(String url, Options options) throws GPUdbException {
        super(url, options);
    }

    public CreateTypeResponse createType(CreateTypeRequest request) throws GPUdbException {
        return submitRequest("/create/type", request, CreateTypeResponse.class);
    }

    public ShowSystemPropertiesResponse showSystemProperties(Map<String, String> options) throws GPUdbException {
        return submitRequest("/show/system/properties", withOptions(new HashMap<>(), options),
                             ShowSystemPropertiesResponse.class);
    }

    public ShowTableResponse showTable(String tableName, Map<String, String> options) throws GPUdbException {
        Map<String, Object> request = new HashMap<>();
        request.put("table_name", tableName);
        return submitRequest("/show/table", withOptions(request, options), ShowTableResponse.class);
    }

    public CreateProcResponse createProc(CreateProcRequest request) throws GPUdbException {
        return submitRequest("/create/proc", request, CreateProcResponse.class);
    }

    public DeleteProcResponse deleteProc(DeleteProcRequest request) throws GPUdbException {
        return submitRequest("/delete/proc", request, DeleteProcResponse.class);
    }

    public ExecuteProcResponse executeProc(ExecuteProcRequest request) throws GPUdbException {
        return submitRequest("/execute/proc", request, ExecuteProcResponse.class);
    }

    public KillProcResponse killProc(KillProcRequest request) throws GPUdbException {
        return submitRequest("/kill/proc", request, KillProcResponse.class);
    }

    public ShowProcResponse showProc(ShowProcRequest request) throws GPUdbException {
        return submitRequest("/show/proc", request, ShowProcResponse.class);
    }

    public ShowProcStatusResponse showProcStatus(ShowProcStatusRequest request) throws GPUdbException {
        return submitRequest("/show/proc/status", request, ShowProcStatusResponse.class);
    }

    private static Map<String, Object> withOptions(Map<String, Object> request, Map<String, String> options) {
        request.put("options", (options == null) ? new HashMap<>() : options);
        return request;
    }
}
