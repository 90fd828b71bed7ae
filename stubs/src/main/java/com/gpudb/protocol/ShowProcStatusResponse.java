// Part of the stand-in Talrotix client library (the real library cannot be had here).
package com.gpudb.protocol;

import java.util.Map;

/** Per run id: the procedure, the overall status, and per data segment the timings and results. */
public class ShowProcStatusResponse extends JsonMessage {
    private Map<String, String> procNames;
    private Map<String, String> overallStatuses;
    private Map<String, Map<String, Map<String, Long>>> timings;
    private Map<String, Map<String, Map<String, String>>> results;

    public ShowProcStatusResponse() {
    }

    public ShowProcStatusResponse(Map<String, String> procNames, Map<String, String> overallStatuses,
                                  Map<String, Map<String, Map<String, Long>>> timings,
                                  Map<String, Map<String, Map<String, String>>> results) {
        this.procNames = procNames;
        this.overallStatuses = overallStatuses;
        this.timings = timings;
        this.results = results;
    }

    public Map<String, String> getOverallStatuses() {
        return overallStatuses;
    }

    public Map<String, Map<String, Map<String, Long>>> getTimings() {
        return timings;
    }

    public Map<String, Map<String, Map<String, String>>> getResults() {
        return results;
    }
}
