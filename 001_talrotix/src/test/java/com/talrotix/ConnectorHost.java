package com.talrotix;

import com.fasterxml.jackson.databind.node.ArrayNode;
import com.gpudb.GPUdb;
import com.gpudb.Json;
import com.gpudb.protocol.CreateProcRequest;
import com.gpudb.protocol.ExecuteProcRequest;
import com.gpudb.protocol.ShowProcStatusRequest;
import com.gpudb.protocol.ShowProcStatusResponse;
import com.talrotix.server.TalrotixServer;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * The stand-in server in the test JVM, with the connector created on it as procedure "jdbc" that
 * runs in its own process, and the PostgreSQL of the tests.
 */
final class ConnectorHost implements AutoCloseable {
    static final String PG_URL = System.getProperty("test.pg.url", "jdbc:postgresql://127.0.0.1:5432/test");
    static final String PG_USER = System.getProperty("test.pg.user", "postgres");

    final TalrotixServer server;
    final GPUdb gpudb;
    final Path kifs;

    /** Starts the server with stubs/tables.json and the extra tables (JSON objects). */
    ConnectorHost(String... extraTables) throws Exception {
        ArrayNode tables = (ArrayNode) Json.MAPPER.readTree(new File("../stubs/tables.json"));
        for (String table : extraTables) {
            tables.add(Json.MAPPER.readTree(table));
        }
        Path tablesFile = Files.createTempFile("tables", ".json");
        Json.MAPPER.writeValue(tablesFile.toFile(), tables);
        kifs = Files.createTempDirectory("kifs");
        server = new TalrotixServer(0, tablesFile, kifs);
        server.start();
        gpudb = new GPUdb(server.getUrl());
        // The connector's classes and libraries, without the test's JDBC drivers: the driver
        // comes from jdbc_driver_jar_path.
        String classPath = Arrays.stream(System.getProperty("java.class.path").split(File.pathSeparator))
            .filter(p -> !p.contains("postgresql") && !p.contains("mariadb"))
            .collect(Collectors.joining(File.pathSeparator));
        gpudb.createProc(new CreateProcRequest("jdbc", "distributed", null,
            Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
            List.of("-cp", classPath, "com.talrotix.GenericJdbcConnector"), null));
    }

    static Path driverJar() throws Exception {
        return Paths.get(org.postgresql.Driver.class.getProtectionDomain().getCodeSource().getLocation().toURI());
    }

    /** The params every action takes, against the test PostgreSQL, then the pairs given. */
    static Map<String, String> params(String action, String... pairs) throws Exception {
        Map<String, String> params = new HashMap<>();
        params.put("action", action);
        params.put("random_rank", "1");
        params.put("jdbc_url", PG_URL);
        params.put("jdbc_user", PG_USER);
        params.put("jdbc_password", "");
        params.put("jdbc_driver_jar_path", driverJar().toString());
        params.put("jdbc_driver_class_name", "org.postgresql.Driver");
        for (int i = 0; i < pairs.length; i += 2) {
            params.put(pairs[i], pairs[i + 1]);
        }
        return params;
    }

    /** A finished run: its status and results. */
    record Run(String status, Map<String, String> results) {
    }

    /** Executes the connector with the params and input tables and waits for the run to end. */
    Run run(Map<String, String> params, String... inputTables) throws Exception {
        String runId = gpudb.executeProc(new ExecuteProcRequest("jdbc", params, null, List.of(inputTables), null,
                                                                null, null)).getRunId();
        for (int i = 0; i < 600; i++) {
            ShowProcStatusResponse status = gpudb.showProcStatus(new ShowProcStatusRequest(runId, null));
            if (!status.getOverallStatuses().get(runId).equals("running")) {
                return new Run(status.getOverallStatuses().get(runId), status.getResults().get(runId).get("1_0"));
            }
            Thread.sleep(100);
        }
        throw new AssertionError("Run " + runId + " did not end within 60 s");
    }

    List<Object[]> rows(String table) {
        return server.getTable(table).rows;
    }

    static Connection pg() throws Exception {
        return DriverManager.getConnection(PG_URL, PG_USER, "");
    }

    static void sql(String... statements) throws Exception {
        try (Connection conn = pg(); Statement stmt = conn.createStatement()) {
            for (String statement : statements) {
                stmt.execute(statement);
            }
        }
    }

    /** The rows of a query, each value as its text. */
    static List<List<String>> query(String query) throws Exception {
        List<List<String>> rows = new ArrayList<>();
        try (Connection conn = pg(); Statement stmt = conn.createStatement(); ResultSet rs = stmt.executeQuery(query)) {
            while (rs.next()) {
                List<String> row = new ArrayList<>();
                for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) {
                    row.add(rs.getString(i));
                }
                rows.add(row);
            }
        }
        return rows;
    }

    @Override
    public void close() {
        server.stop();
    }
}
