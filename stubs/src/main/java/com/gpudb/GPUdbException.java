// Stand-in for the Talrotix client library's exception (the real library cannot be had here).
package com.gpudb;

public class GPUdbException extends Exception {
    public GPUdbException(String message) {
        super(message);
    }

    public GPUdbException(String message, Throwable cause) {
        super(message, cause);
    }
}
