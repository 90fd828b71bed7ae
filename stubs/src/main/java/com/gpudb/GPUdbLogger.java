// Stand-in for the Talrotix client library's logger control (the real library cannot be had here).
package com.gpudb;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.core.config.Configurator;

public final class GPUdbLogger {
    private GPUdbLogger() {
    }

    /** Sets the level of the client library's loggers (package com.gpudb). */
    public static void setLoggingLevel(String level) {
        Configurator.setLevel("com.gpudb", Level.toLevel(level));
    }
}
