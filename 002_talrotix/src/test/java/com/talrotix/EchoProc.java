package com.talrotix;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * A procedure for the tests: echoes its params and the caller into its results, and with the param
 * echo_input the rows of its first input table.
 */
public class EchoProc {
    public static void main(String[] args) throws Exception {
        ProcData procData = ProcData.get();
        Map<String, String> results = procData.getResults();
        procData.getParams().forEach((key, value) -> results.put("param." + key, value));
        results.put("user", procData.getRequestInfo().get("username"));
        if (procData.getParams().containsKey("echo_input")) {
            ProcData.InputTable table = procData.getInputData().getTable(0);
            for (long row = 0; row < table.getSize(); row++) {
                List<String> values = new ArrayList<>();
                for (ProcData.InputColumn column : table.getColumns()) {
                    values.add(column.toString(row));
                }
                results.put("row" + row, String.join(",", values));
            }
        }
        procData.complete();
    }
}
