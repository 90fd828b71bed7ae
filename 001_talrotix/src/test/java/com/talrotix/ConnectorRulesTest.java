/*
 * Checks the rules behind the connector's actions by calling its static helpers and DataImportTask
 * directly in the test JVM. It works against a ConnectorHost whose server has rules.three, with
 * three rows, and rules.conv, which is empty and has one column per value conversion, plus the
 * PostgreSQL table rules_src, used only for its metadata. The tests cover filter-column choice,
 * the mapping from JDBC types to columns, kifs downloads and URL rewriting, parsing of the worker
 * list, bad-record limits, conversion of values with bad rows sent aside, and which SQL types
 * count as monotonic. importRows clears both tables it writes before each run, so row counts
 * always start at zero.
 */
package com.talrotix;

import com.gpudb.BulkInserter;
import com.gpudb.GenericRecord;
import com.gpudb.Type;
import com.gpudb.WorkerList;
import org.apache.logging.log4j.LogManager;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.io.File;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.stream.Collectors;

import static com.talrotix.ConnectorHost.params;
import static com.talrotix.ConnectorHost.pg;
import static com.talrotix.ConnectorHost.sql;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The rules that the connector's actions rest on, called in the test JVM. */
class ConnectorRulesTest {
    /**
     * The bad-record table that importRows writes rows to and clears before each run.
     */
    static final String BAD_TABLE = "example.orders_bad_records";
    static ConnectorHost host;

    @BeforeAll
    static void start() throws Exception {
        // In rules.conv, txt has the same array(int,-1) property as arr but is fed text instead of
        // a SQL array.
        host = new ConnectorHost("{\"name\": \"rules.three\", \"columns\": [{\"name\": \"x\", \"type\": \"int\"}],"
                                 + " \"rows\": [[1], [2], [3]]}",
            "{\"name\": \"rules.conv\", \"columns\": ["
            + "{\"name\": \"i\", \"type\": \"int\"},"
            + "{\"name\": \"b\", \"type\": \"int\", \"properties\": [\"boolean\"]},"
            + "{\"name\": \"by\", \"type\": \"bytes\"},"
            + "{\"name\": \"ts\", \"type\": \"long\", \"properties\": [\"timestamp\"]},"
            + "{\"name\": \"dec\", \"type\": \"string\", \"properties\": [\"decimal(10,2)\"]},"
            + "{\"name\": \"ul\", \"type\": \"string\", \"properties\": [\"ulong\"]},"
            + "{\"name\": \"geo\", \"type\": \"string\", \"properties\": [\"wkt\"]},"
            + "{\"name\": \"arr\", \"type\": \"string\", \"properties\": [\"array(int,-1)\"]},"
            + "{\"name\": \"vec\", \"type\": \"bytes\", \"properties\": [\"vector(2)\"]},"
            + "{\"name\": \"txt\", \"type\": \"string\", \"properties\": [\"array(int,-1)\"]}], \"rows\": []}");
        // Only the column metadata of rules_src matters: name and n are nullable, d is NOT NULL,
        // and s is serial, which makes it auto-increment and not null.
        sql("DROP TABLE IF EXISTS rules_src",
            "CREATE TABLE rules_src (name text, n int, d date NOT NULL, s serial)");
    }

    @AfterAll
    static void stop() throws Exception {
        sql("DROP TABLE IF EXISTS rules_src");
        host.close();
    }

    /**
     * Runs the query and hands its metadata to getFilterColumn, which returns a 1-based column
     * index, or -1 when no column fits.
     */
    static int filterColumn(String query, String name) throws Exception {
        try (Connection conn = pg(); Statement stmt = conn.createStatement(); ResultSet rs = stmt.executeQuery(query)) {
            return GenericJdbcConnector.getFilterColumn(rs.getMetaData(), name);
        }
    }

    @Test
    void getFilterColumnPrefersTheNamedThenAutoIncrementThenNotNullColumn() throws Exception {
        // An exact-case match, "id" at position 2, wins over "ID".
        assertEquals(2, filterColumn("SELECT 1 AS \"ID\", 2 AS id", "id"));
        // With no exact match, "ID" at position 1 is found regardless of case.
        assertEquals(1, filterColumn("SELECT 1 AS \"ID\", 2 AS other", "id"));
        // The named int column n, at position 2, is taken.
        assertEquals(2, filterColumn("SELECT * FROM rules_src", "n"));
        // The named column name is text and is not taken; the serial column s at position 4 is
        // chosen instead.
        assertEquals(4, filterColumn("SELECT * FROM rules_src", "name"));
        // A name that matches no column falls back to the serial column.
        assertEquals(4, filterColumn("SELECT * FROM rules_src", "missing"));
        // Without s, the NOT NULL date column d at position 3 is the choice.
        assertEquals(3, filterColumn("SELECT name, n, d FROM rules_src", null));
        // A single nullable text column leaves nothing to pick.
        assertEquals(-1, filterColumn("SELECT name FROM rules_src", null));
    }

    @Test
    void createTypeMapsEachJdbcType() throws Exception {
        // One column per JDBC type to map; the quoted alias "v c" checks how a name with a space
        // is rewritten.
        String query = "SELECT true AS bo, 1::smallint AS sm, 1 AS i, 1::bigint AS bi, 1::real AS r, 1::float8 AS f,"
                       + " 1::numeric(10,2) AS dec, 1::numeric(30,0) AS wide, 'a'::varchar(5) AS \"v c\","
                       + " 'a'::varchar(300) AS long_v, current_date AS d, current_time::time AS t,"
                       + " now()::timestamp AS ts, '\\x01'::bytea AS by, ARRAY[1,2] AS arr,"
                       + " gen_random_uuid() AS u, '{}'::json AS j";
        try (Connection conn = pg(); Statement stmt = conn.createStatement(); ResultSet rs = stmt.executeQuery(query)) {
            // The cursor is moved to the first row before the result set is passed to createType
            // along with its metadata.
            rs.next();
            Type type = GenericJdbcConnector.createType(null, rs.getMetaData(), rs, false);
            Map<String, String> mapped = new HashMap<>();
            for (Type.Column column : type.getColumns()) {
                mapped.put(column.getName(), column.getType().getSimpleName() + " " + column.getProperties());
            }
            // A boolean maps to an Integer with INT8 and a smallint to INT16; numeric(30,0)
            // becomes a Double while numeric(10,2) keeps its decimal; varchar(5) fits char8, while
            // varchar(300) stays a plain string; "v c" becomes v_c.
            assertEquals(Map.ofEntries(Map.entry("bo", "Integer [INT8, nullable]"),
                                       Map.entry("sm", "Integer [INT16, nullable]"),
                                       Map.entry("i", "Integer [nullable]"),
                                       Map.entry("bi", "Long [nullable]"),
                                       Map.entry("r", "Float [nullable]"),
                                       Map.entry("f", "Double [nullable]"),
                                       Map.entry("dec", "String [DECIMAL(10,2), nullable]"),
                                       Map.entry("wide", "Double [nullable]"),
                                       Map.entry("v_c", "String [char8, nullable]"),
                                       Map.entry("long_v", "String [nullable]"),
                                       Map.entry("d", "String [date, nullable]"),
                                       Map.entry("t", "String [time, nullable]"),
                                       Map.entry("ts", "String [datetime, nullable]"),
                                       Map.entry("by", "ByteBuffer [nullable]"),
                                       Map.entry("arr", "String [array( int, -1), nullable]"),
                                       Map.entry("u", "String [uuid, nullable]"),
                                       Map.entry("j", "String [json, nullable]")), mapped);
        }
        // A column type with no mapping makes createType throw, with the type name in quotes in
        // the message.
        try (Connection conn = pg(); Statement stmt = conn.createStatement();
             ResultSet rs = stmt.executeQuery("SELECT point(1, 2) AS p")) {
            RuntimeException e = assertThrows(RuntimeException.class,
                                              () -> GenericJdbcConnector.createType(null, rs.getMetaData(), null, false));
            assertTrue(e.getMessage().contains("'point'"), e.getMessage());
        }
    }

    @Test
    void updateRequestParamsDownloadsKifsFilesAndAddsTheOemKey() throws Exception {
        Files.createDirectories(host.kifs.resolve("drivers"));
        Files.createDirectories(host.kifs.resolve("certs"));
        Files.writeString(host.kifs.resolve("certs/ca.pem"), "cert");
        // The jar holds a single class entry, and the driver class name is derived from its path.
        try (JarOutputStream jar = new JarOutputStream(Files.newOutputStream(host.kifs.resolve("drivers/cdata.jdbc.acme.jar")))) {
            jar.putNextEntry(new JarEntry("cdata/jdbc/acme/ACMEDriver.class"));
        }
        Path temp = Files.createTempDirectory("rules");
        Map<String, String> params = new HashMap<>(Map.of(
            "jdbc_driver_jar_path", "kifs://drivers/cdata.jdbc.acme.jar",
            "jdbc_url", "jdbc:acme:Cert=kifs://certs/ca.pem;Quoted='kifs://certs/ca.pem';Amp=kifs://certs/ca.pem&x=1;"
                        + "Name=xkifs://kept",
            "temp_directory", temp.toString()));
        List<String> filesToClear = new ArrayList<>();
        // Downloads each kifs file into one new folder under temp_directory, rewrites the params
        // to point there, and records the folder in filesToClear.
        GenericJdbcConnector.updateRequestParams(host.gpudb, params, filesToClear);

        assertEquals(1, filesToClear.size());
        String folder = filesToClear.get(0);
        assertEquals(temp.toString(), new File(folder).getParent());
        assertEquals(folder + "/cdata.jdbc.acme.jar", params.get("jdbc_driver_jar_path"));
        // The class name comes from the jar's only class entry, with slashes turned into dots and
        // .class dropped.
        assertEquals("cdata.jdbc.acme.ACMEDriver", params.get("jdbc_driver_class_name"));
        String pem = folder + "/ca.pem";
        // Each kifs reference is replaced by the downloaded file, and OEMKey is appended after a
        // ';' that is added to end the last pair.
        assertEquals("jdbc:acme:Cert=" + pem + ";Quoted='" + pem + "';Amp=" + pem + "&x=1;Name=xkifs://kept;"
                     + "OEMKey=OEM_KEY_PLACEHOLDER", params.get("jdbc_url"));
        assertEquals("cert", Files.readString(Path.of(pem)));

        // clearFiles removes the whole downloaded folder.
        GenericJdbcConnector.clearFiles(filesToClear);
        assertFalse(new File(folder).exists());

        // A jar given by path is used as it is, with no OEM key
        Map<String, String> byPath = Map.of("jdbc_driver_jar_path", "/drivers/cdata.jdbc.acme.jar",
                                            "jdbc_driver_class_name", "cdata.jdbc.acme.ACMEDriver", "jdbc_url", "jdbc:acme:");
        // Copied into a HashMap because updateRequestParams changes its map in place, and the
        // Map.of original cannot be changed.
        Map<String, String> plain = new HashMap<>(byPath);
        List<String> noFiles = new ArrayList<>();
        GenericJdbcConnector.updateRequestParams(host.gpudb, plain, noFiles);
        // A jar given as a plain path leaves every param unchanged and downloads nothing.
        assertEquals(byPath, plain);
        assertTrue(noFiles.isEmpty());
    }

    @Test
    void getWorkerListReadsTheWorkersAfterTheHead() throws Exception {
        // The first ';'-separated entry is the head and is dropped. A comma splits one entry into
        // several URLs, each listed, and an empty entry yields null.
        WorkerList workers = GenericJdbcConnector.getWorkerList(host.gpudb, Map.of("worker_http_server_urls_private",
            "http://head:1;http://w1:2,http://w1:3;;http://w3:4"));
        assertEquals(Arrays.asList(new URL("http://w1:2"), new URL("http://w1:3"), null, new URL("http://w3:4")), workers);
        // An entry that is not a valid URL gives no worker list at all.
        assertNull(GenericJdbcConnector.getWorkerList(host.gpudb, Map.of("worker_http_server_urls_private",
                                                                         "http://head:1;nourl")));
        // The stand-in server has external authentication off, so no worker list is derived
        assertNull(GenericJdbcConnector.getWorkerList(host.gpudb, Map.of()));
    }

    @Test
    void badRecordTableLimitIsWhatTheTableAndTheInputMayStillTake() throws Exception {
        // With no bad_record_table_limit the result is -1.
        assertEquals(-1, GenericJdbcConnector.badRecordTableLimit(host.gpudb, "rules.three", Map.of()));
        // A limit of 5 against the 3 rows already in the table leaves 2.
        assertEquals(2, GenericJdbcConnector.badRecordTableLimit(host.gpudb, "rules.three",
                                                                 Map.of("bad_record_table_limit", "5")));
        // The per-input limit of 1 is below the 2 that remain, so it wins.
        assertEquals(1, GenericJdbcConnector.badRecordTableLimit(host.gpudb, "rules.three",
            Map.of("bad_record_table_limit", "5", "bad_record_table_limit_per_input", "1")));
        // A limit of 2 that the 3 existing rows already exceed gives 0, never a negative number.
        assertEquals(0, GenericJdbcConnector.badRecordTableLimit(host.gpudb, "rules.three",
                                                                 Map.of("bad_record_table_limit", "2")));
        // A negative per-input limit also gives 0.
        assertEquals(0, GenericJdbcConnector.badRecordTableLimit(host.gpudb, "rules.three",
            Map.of("bad_record_table_limit", "5", "bad_record_table_limit_per_input", "-4")));
    }

    /** A row of rules.conv whose values are good unless replaced (column name, SQL expression). */
    static String row(String... replaced) {
        // A LinkedHashMap keeps rules.conv's column order, so the SELECT's columns line up by
        // position, and a replaced value keeps its place.
        Map<String, String> values = new LinkedHashMap<>();
        // 12.0 converts to the int 12 exactly; 12.5 would need rounding and fails.
        values.put("i", "12.0::numeric");
        values.put("b", "true");
        values.put("by", "'0x0A1B'");
        // One second after the epoch, which lands in ts as 1000 ms.
        values.put("ts", "timestamptz '1970-01-01 00:00:01+00'");
        values.put("dec", "'12.30'");
        values.put("ul", "'18446744073709551615'");
        values.put("geo", "'POINT (1 2)'");
        values.put("arr", "ARRAY[1,2]");
        values.put("vec", "ARRAY[1.5,-2]::real[]");
        values.put("txt", "'[3,4]'");
        for (int i = 0; i < replaced.length; i += 2) {
            values.put(replaced[i], replaced[i + 1]);
        }
        // Array and vector values are set by the source column's name
        return "SELECT " + values.entrySet().stream().map(e -> e.getValue() + " AS " + e.getKey())
                                 .collect(Collectors.joining(", "));
    }

    /**
     * Loads both types from the server, clears both tables, and runs one DataImportTask for rank 1
     * and task 0 over the queries, with inserters that batch 10 rows.
     */
    static DataImportTask.TaskResult importRows(List<String> queries, boolean abortMode, AtomicLong badRecordsRemaining)
            throws Exception {
        Type target = Type.fromTable(host.gpudb, "rules.conv");
        Type badType = Type.fromTable(host.gpudb, BAD_TABLE);
        host.server.getTable("rules.conv").rows.clear();
        host.server.getTable(BAD_TABLE).rows.clear();
        BulkInserter<GenericRecord> inserter = new BulkInserter<>(host.gpudb, "rules.conv", target, 10, Map.of(), null);
        BulkInserter<GenericRecord> badInserter = new BulkInserter<>(host.gpudb, BAD_TABLE, badType, 10, Map.of(), null);
        try {
            return new DataImportTask(LogManager.getLogger(ConnectorRulesTest.class), host.gpudb, 1, 0, queries, 0,
                                      target, badType, 100, 10, null, "rules.conv", BAD_TABLE, false, abortMode,
                                      inserter, badInserter, badRecordsRemaining, params("import_data")).call();
        } finally {
            // Flushes in finally so rows already batched reach the tables even when call throws;
            // after that, inserting into the target must have raised no errors.
            inserter.flush();
            badInserter.flush();
            assertTrue(inserter.getErrors().isEmpty());
        }
    }

    @Test
    void dataImportTaskConvertsEachValueOrSendsTheRowToTheBadRecordTable() throws Exception {
        // Six rows, one per query: a good row; four rows that each break one column (12.5 for the
        // int, -1 for the ulong, broken WKT, and 'abc' for the decimal); and a good row that gives
        // the int as text, false and a bytea text value.
        List<String> queries = List.of(row(), row("i", "12.5::numeric"), row("ul", "'-1'"), row("geo", "'POINT (1'"),
                                       row("dec", "'abc'"), row("i", "'7'", "b", "false", "by", "'x''FF'''"));
        DataImportTask.TaskResult result = importRows(queries, false, null);
        // rowsInserted is 6 while only 2 rows land, so it counts every row read, the 4 skipped
        // rows included.
        assertEquals(6, result.rowsInserted);
        assertEquals(4, result.rowsSkipped);

        List<Object[]> rows = host.server.getTable("rules.conv").rows;
        assertEquals(2, rows.size());
        Object[] good = rows.get(0);
        ByteBuffer vector = ByteBuffer.allocate(8).order(ByteOrder.nativeOrder()).putFloat(1.5f).putFloat(-2f);
        // Compares i as 12, b as 1, ts as 1000, the decimal and ulong as text, the WKT as it was
        // given, and both array columns as "[1,2]" and "[3,4]".
        assertEquals(Arrays.asList(12, 1, 1000L, "12.30", "18446744073709551615", "POINT (1 2)", "[1,2]", "[3,4]"),
                     Arrays.asList(good[0], good[1], good[3], good[4], good[5], good[6], good[7], good[9]));
        // The text '0x0A1B' becomes the two bytes 0x0A and 0x1B.
        assertArrayEquals(new byte[] {0x0A, 0x1B}, (byte[]) good[2]);
        // The real[] values fill the vector as two native-order floats, like the expected buffer.
        assertArrayEquals(vector.array(), (byte[]) good[8]);
        // The text '7' converts to 7, and false becomes 0.
        assertEquals(Arrays.asList(7, 0), Arrays.asList(rows.get(1)[0], rows.get(1)[1]));
        assertArrayEquals(new byte[] {(byte) 0xFF}, (byte[]) rows.get(1)[2]);

        // Field 6 of each bad row holds its error message; the rows follow the order of the
        // queries.
        List<String> errors = host.server.getTable(BAD_TABLE).rows.stream().map(r -> (String) r[6])
                                   .collect(Collectors.toList());
        assertEquals(4, errors.size());
        // The first bad row is the 12.5 one, whose error reports that rounding was needed.
        assertTrue(errors.get(0).contains("Rounding necessary"), errors.get(0));
        assertTrue(errors.get(2).startsWith("Invalid WKT value"), errors.get(2));
    }

    @Test
    void dataImportTaskKeepsToTheBadRecordLimitAndAbortsInAbortMode() throws Exception {
        // With 2 bad records allowed and three bad rows, the third is skipped but not recorded: 3
        // skipped, 2 rows in the bad table, and 1 good row inserted.
        List<String> queries = List.of(row("ul", "'-1'"), row(), row("ul", "'-2'"), row("ul", "'-3'"));
        DataImportTask.TaskResult result = importRows(queries, false, new AtomicLong(2));
        assertEquals(3, result.rowsSkipped);
        assertEquals(1, host.server.getTable("rules.conv").rows.size());
        assertEquals(2, host.server.getTable(BAD_TABLE).rows.size());

        // In abort mode the first bad ulong throws NumberFormatException out of call, and nothing
        // reaches the bad table.
        assertThrows(NumberFormatException.class, () -> importRows(queries, true, null));
        assertEquals(0, host.server.getTable(BAD_TABLE).rows.size());
    }

    @Test
    void sqlTypeUtilsTakesIntegralDecimalAndTemporalTypesAsMonotonic() {
        // Integer, NUMERIC, DATE and timestamp types count as potentially monotonic.
        for (int type : new int[] {Types.BIGINT, Types.TINYINT, Types.NUMERIC, Types.TIMESTAMP_WITH_TIMEZONE, Types.DATE}) {
            assertTrue(SqlTypeUtils.isPotentiallyMonotonic(type), String.valueOf(type));
        }
        // Floating-point types, strings, TIME and OTHER do not count as monotonic.
        for (int type : new int[] {Types.DOUBLE, Types.REAL, Types.VARCHAR, Types.TIME, Types.OTHER}) {
            assertFalse(SqlTypeUtils.isPotentiallyMonotonic(type), String.valueOf(type));
        }
    }
}
