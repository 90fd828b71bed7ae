/*
 * Runs each connector action end to end, as the server does: a shared ConnectorHost starts the
 * server with extra target tables and registers the connector as procedure "jdbc". Each test
 * builds params with ConnectorHost.params, runs the procedure and waits for it, then checks the
 * run's status, its results map and the rows the server holds for the target tables. A PostgreSQL
 * table job_src with three rows is created before all tests and dropped after them. Tests that
 * need other remote tables create them and drop them again in a finally block, so a failed
 * assertion does not leave them behind.
 */
package com.talrotix;

import static com.talrotix.ConnectorHost.params;
import static com.talrotix.ConnectorHost.query;
import static com.talrotix.ConnectorHost.sql;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.gpudb.Type;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Each action as the server runs it: the connector as a procedure in its own process. */
class ConnectorJobsTest {
    /**
     * Shared by every test: created once in start and closed in stop, so target tables keep the
     * rows that earlier tests wrote to them.
     */
    static ConnectorHost host;

    /**
     * Builds the JSON of an empty target table whose seven columns match job_src's columns by name
     * and order. Every column is nullable except id and name, mirroring job_src's serial id and
     * NOT NULL name; paid is an int with the boolean property, and amount, created and day are
     * strings with decimal, datetime and date properties.
     */
    static String target(String name) {
        return "{\"name\": \"" + name + "\", \"columns\": [{\"name\": \"id\", \"type\": \"int\"},"
               + "{\"name\": \"name\", \"type\": \"string\", \"properties\": [\"char16\"]},"
               + "{\"name\": \"amount\", \"type\": \"string\", \"properties\": [\"decimal(10,2)\", \"nullable\"]},"
               + "{\"name\": \"created\", \"type\": \"string\", \"properties\": [\"datetime\", \"nullable\"]},"
               + "{\"name\": \"day\", \"type\": \"string\", \"properties\": [\"date\", \"nullable\"]},"
               + "{\"name\": \"paid\", \"type\": \"int\", \"properties\": [\"boolean\", \"nullable\"]},"
               + "{\"name\": \"note\", \"type\": \"string\", \"properties\": [\"nullable\"]}]}";
    }

    @BeforeAll
    static void start() throws Exception {
        // Two floats, 1.5 and -2, in native byte order fill the 8 bytes of the vector(2) column v;
        // the export test expects them back in PostgreSQL as the text "[1.5, -2.0]".
        ByteBuffer vector = ByteBuffer.allocate(8).order(ByteOrder.nativeOrder()).putFloat(1.5f).putFloat(-2f);
        // job.copy, job.bad and job.dry are separate targets, so the import tests don't count each
        // other's rows. job.export holds two rows, one with a null name, and job.types holds a
        // single row with one column per type the export sets as a parameter.
        host = new ConnectorHost(target("job.copy"), target("job.bad"), target("job.dry"),
            "{\"name\": \"job.export\", \"columns\": [{\"name\": \"id\", \"type\": \"int\"},"
            + "{\"name\": \"name\", \"type\": \"string\", \"properties\": [\"nullable\"]}],"
            + "\"rows\": [[1, \"a\"], [2, null]]}",
            "{\"name\": \"job.types\", \"columns\": ["
            + "{\"name\": \"b\", \"type\": \"int\", \"properties\": [\"boolean\"]},"
            + "{\"name\": \"i8\", \"type\": \"int\", \"properties\": [\"int8\"]},"
            + "{\"name\": \"i16\", \"type\": \"int\", \"properties\": [\"int16\"]},"
            + "{\"name\": \"i\", \"type\": \"int\", \"properties\": [\"nullable\"]},"
            + "{\"name\": \"l\", \"type\": \"long\"},"
            + "{\"name\": \"ts\", \"type\": \"long\", \"properties\": [\"timestamp\"]},"
            + "{\"name\": \"f\", \"type\": \"float\"},"
            + "{\"name\": \"d\", \"type\": \"double\"},"
            + "{\"name\": \"ul\", \"type\": \"string\", \"properties\": [\"ulong\"]},"
            + "{\"name\": \"dec\", \"type\": \"string\", \"properties\": [\"decimal(10,2)\"]},"
            + "{\"name\": \"dt\", \"type\": \"string\", \"properties\": [\"date\"]},"
            + "{\"name\": \"tm\", \"type\": \"string\", \"properties\": [\"time\"]},"
            + "{\"name\": \"dtm\", \"type\": \"string\", \"properties\": [\"datetime\"]},"
            + "{\"name\": \"c\", \"type\": \"string\", \"properties\": [\"char8\"]},"
            + "{\"name\": \"s\", \"type\": \"string\"},"
            + "{\"name\": \"u\", \"type\": \"string\", \"properties\": [\"uuid\"]},"
            + "{\"name\": \"by\", \"type\": \"bytes\"},"
            + "{\"name\": \"v\", \"type\": \"bytes\", \"properties\": [\"vector(2)\"]}],"
            + "\"rows\": [[1, -8, 300, null, 9000000000, 1767225600000, 1.5, 2.25, \"18446744073709551615\", \"12.30\","
            + "\"2026-01-03\", \"04:05:06\", \"2026-01-02 03:04:05\", \"abc\", \"text\", "
            + "\"123e4567-e89b-12d3-a456-426614174000\", \"AQI=\", \""
            + Base64.getEncoder().encodeToString(vector.array()) + "\"]]}");
        // Dropping first clears a table left by an earlier run. The serial id gives the rows ids
        // 1, 2 and 3 in insert order, which the filter-column bounds and the split queries rely
        // on; bob's row has nulls in amount, day and note, and carol's paid is NULL.
        sql("DROP TABLE IF EXISTS job_src",
            "CREATE TABLE job_src (id serial PRIMARY KEY, name varchar(16) NOT NULL, amount numeric(10,2),"
            + " created timestamp, day date, paid boolean, note text)",
            "INSERT INTO job_src (name, amount, created, day, paid, note) VALUES"
            + " ('alice', 12.50, '2026-01-02 03:04:05', '2026-01-03', true, 'first'),"
            + " ('bob', NULL, '2026-02-01 10:00:00', NULL, false, NULL),"
            + " ('carol', 7.25, '2026-03-01 08:30:00', '2026-03-02', NULL, 'third')");
    }

    /**
     * Drops the remote table before stopping the server, so the PostgreSQL cleanup still runs if
     * host.close fails.
     */
    @AfterAll
    static void stop() throws Exception {
        sql("DROP TABLE IF EXISTS job_src");
        host.close();
    }

    @Test
    void validateConnectionCompletesOnlyWithGoodCredentials() throws Exception {
        // The default params point at the test PostgreSQL with valid credentials.
        assertEquals("complete", host.run(params("validate_connection")).status());
        // An unknown user fails the connection, and a connection failure ends the run with status
        // "error".
        assertEquals("error", host.run(params("validate_connection", "jdbc_user", "no_such_user")).status());
        // The test PostgreSQL trusts every password; MariaDB checks it
        Map<String, String> wrongPassword = params("validate_connection", maria());
        // Set after maria() so it replaces the empty password that params puts in by default.
        wrongPassword.put("jdbc_password", "wrong");
        assertEquals("error", host.run(wrongPassword).status());
    }

    /**
     * The MariaDB URL and user can be overridden by system properties, as ConnectorHost does for
     * PostgreSQL.
     */
    static final String MARIA_URL = System.getProperty("test.mariadb.url", "jdbc:mariadb://127.0.0.1:3306/test");
    static final String MARIA_USER = System.getProperty("test.mariadb.user", "root");

    /** The params that point the connector at the test MariaDB. */
    static String[] maria() throws Exception {
        // Finds the MariaDB driver jar through its code source location, as
        // ConnectorHost.driverJar does for PostgreSQL, so the connector loads it from
        // jdbc_driver_jar_path.
        String jar = Paths.get(org.mariadb.jdbc.Driver.class.getProtectionDomain().getCodeSource().getLocation().toURI())
                          .toString();
        // Key and value pairs in the order that params reads them; these replace the PostgreSQL
        // URL, user, jar and driver class.
        return new String[] {"jdbc_url", MARIA_URL, "jdbc_user", MARIA_USER, "jdbc_driver_jar_path", jar,
                             "jdbc_driver_class_name", "org.mariadb.jdbc.Driver"};
    }

    @Test
    void validateStatementRejectsBadQueriesAndUnsuitableIncreasingColumns() throws Exception {
        // created is a timestamp column and is accepted as the increasing column.
        assertEquals("complete", host.run(params("validate_statement", "remote_query", "SELECT * FROM job_src",
                                                 "remote_query_increasing_column", "created")).status());
        // A query on a missing table fails even though the named increasing column exists in
        // job_src.
        assertEquals("error", host.run(params("validate_statement", "remote_query", "SELECT * FROM no_such_table",
                                              "remote_query_increasing_column", "id")).status());
        // note is a text column, and naming it as the increasing column fails the run.
        assertEquals("error", host.run(params("validate_statement", "remote_query", "SELECT * FROM job_src",
                                              "remote_query_increasing_column", "note")).status());
    }

    @Test
    void executeInitStatementRunsOnTheRemoteDatabase() throws Exception {
        // Dropped beforehand so the CREATE in the init statement does not fail on a table left by
        // an earlier run.
        sql("DROP TABLE IF EXISTS job_init");
        try {
            assertEquals("complete", host.run(params("execute_init_statement",
                "jdbc_connection_init_statement", "CREATE TABLE job_init (x int)")).status());
            // The table exists and is empty: count(*) comes back as the text "0".
            assertEquals(List.of(List.of("0")), query("SELECT count(*) FROM job_init"));
        } finally {
            sql("DROP TABLE IF EXISTS job_init");
        }
    }

    @Test
    void inferTypeRegistersTheTypeAndReportsTheFilterColumn() throws Exception {
        // No filter column is named, so the connector picks one itself.
        ConnectorHost.Run run = host.run(params("infer_type", "remote_query", "SELECT * FROM job_src"));
        assertEquals("complete", run.status());
        // The type_id in the results resolves on the server to a registered type whose columns
        // keep job_src's names and order.
        Type type = Type.fromType(host.gpudb, run.results().get("type_id"));
        assertEquals(List.of("id", "name", "amount", "created", "day", "paid", "note"),
                     type.getColumns().stream().map(Type.Column::getName).collect(Collectors.toList()));
        assertTrue(run.results().get("create_type_request_json").contains("\"type_definition\""));
        assertEquals("3", run.results().get("remote_query_record_count"));
        // id is picked because it is job_src's serial column; its bounds are 1 and 3 across the
        // three rows.
        assertEquals("id", run.results().get("remote_query_filter_column"));
        assertEquals("1", run.results().get("remote_query_filter_column_min"));
        assertEquals("3", run.results().get("remote_query_filter_column_max"));
        assertEquals("int", run.results().get("remote_query_filter_column_type"));
    }

    @Test
    void getMetadataReportsTheCountAndTheFilterColumn() throws Exception {
        // "CREATED" is matched to the column created regardless of case, and the results report
        // the column's own lower-case name.
        ConnectorHost.Run run = host.run(params("get_metadata", "remote_query", "SELECT * FROM job_src WHERE id > 1",
                                                "remote_query_filter_column", "CREATED"));
        assertEquals("complete", run.status());
        // WHERE id > 1 keeps bob's and carol's rows, so the count is 2 and the smallest created
        // value is bob's 2026-02-01 10:00:00.
        assertEquals("2", run.results().get("remote_query_record_count"));
        assertEquals("created", run.results().get("remote_query_filter_column"));
        assertEquals("2026-02-01 10:00:00", run.results().get("remote_query_filter_column_min"));
        assertEquals("timestamp", run.results().get("remote_query_filter_column_type"));
    }

    @Test
    void importDataOfSplitQueriesLandsTypedValuesAndStats() throws Exception {
        // The keys 1_0_query_0 and 1_0_query_1 give this rank and task two split queries: ids up
        // to 2, and ids above 2, which adds up to all 3 rows. The oid, job id and user params are
        // written to the load history.
        ConnectorHost.Run run = host.run(params("import_data", "target_table_name", "example.orders",
            "1_0_query_0", "SELECT * FROM job_src WHERE id <= 2 ORDER BY id",
            "1_0_query_1", "SELECT * FROM job_src WHERE id > 2",
            "target_table_oid", "7", "datasource_oid", "8", "job_id", "9", "user_name", "tester"));
        assertEquals("complete", run.status());
        assertEquals("3", run.results().get("rows_inserted"));
        List<Object[]> rows = host.rows("example.orders");
        assertEquals(3, rows.size());
        Object[] first = rows.stream().filter(r -> r[0].equals(1)).findFirst().get();
        // Values land in the target's column forms: the decimal as the text "12.50", the timestamp
        // as text with a ".0" fraction, and true as 1.
        assertArrayEquals(new Object[] {1, "alice", "12.50", "2026-01-02 03:04:05.0", "2026-01-03", 1, "first"}, first);
        Object[] second = rows.stream().filter(r -> r[0].equals(2)).findFirst().get();
        // The nulls in amount, day and note stay null, and false lands as 0.
        assertArrayEquals(new Object[] {2, "bob", null, "2026-02-01 10:00:00.0", null, 0, null}, second);
        // A row per task and the reconciliation row (thread -1) with the totals
        List<Object[]> stats = host.rows("ki_catalog.ki_load_history");
        // Finds the reconciliation row of this load by the target_table_oid 7 in field 0 and the
        // thread -1 in field 9.
        Object[] total = stats.stream().filter(r -> r[0].equals(7L) && r[9].equals(-1L)).findFirst().get();
        // Fields 1, 2 and 3 carry the datasource oid 8, the user name and the job id 9 given in
        // the params, and field 13 carries the total of 3 rows.
        assertEquals(List.of(8L, "tester", 9L, "I", 3L), List.of(total[1], total[2], total[3], total[6], total[13]));
        // Two rows besides the reconciliation row, one for each of the two split queries.
        assertEquals(2, stats.stream().filter(r -> r[0].equals(7L) && !r[9].equals(-1L)).count());
    }

    @Test
    void importDataOfTheUnsplitRemoteQuery() throws Exception {
        // With remote_query_no_split set, the import reads remote_query as it is; there are no
        // 1_0_query_N keys.
        ConnectorHost.Run run = host.run(params("import_data", "target_table_name", "job.copy",
            "remote_query", "SELECT * FROM job_src", "remote_query_no_split", "true"));
        assertEquals("complete", run.status());
        assertEquals("3", run.results().get("rows_inserted"));
        assertEquals(3, host.rows("job.copy").size());
    }

    @Test
    void importDataSendsBadRowsToTheBadRecordTableOrAborts() throws Exception {
        // The CASE turns id 2's amount into 'n/a', which cannot be converted to decimal(10,2),
        // while ids 1 and 3 keep numbers as text.
        String badQuery = "SELECT id, name, CASE WHEN id = 2 THEN 'n/a' ELSE amount::text END, created, day, paid,"
                          + " note FROM job_src ORDER BY id";
        // Without error_handling the bad row aborts the run.
        ConnectorHost.Run aborted = host.run(params("import_data", "target_table_name", "job.bad",
            "1_0_query_0", badQuery));
        assertEquals("error", aborted.status());
        // Not even row 1, which comes before the bad row in the ORDER BY, is left in job.bad.
        assertEquals(0, host.rows("job.bad").size());

        // In permissive mode the bad row goes to example.orders_bad_records and the rest of the
        // rows are inserted.
        ConnectorHost.Run run = host.run(params("import_data", "target_table_name", "job.bad",
            "1_0_query_0", badQuery, "error_handling", "permissive",
            "bad_record_table_name", "example.orders_bad_records", "uuid", "request-1"));
        assertEquals("complete", run.status());
        assertEquals("2", run.results().get("rows_inserted"));
        // The 2 inserted and 1 skipped add up to the 3 rows the query returns.
        assertEquals("1", run.results().get("rows_skipped"));
        assertEquals(2, host.rows("job.bad").size());
        List<Object[]> bad = host.rows("example.orders_bad_records");
        assertEquals(1, bad.size());
        // Fields 0 and 1 hold 1 and 0, which match the rank and task in the key 1_0_query_0; field
        // 2 holds 1L, field 4 the target table and field 7 the uuid given as a param.
        assertEquals(List.of(1, 0, 1L, "job.bad", "request-1"),
                     List.of(bad.get(0)[0], bad.get(0)[1], bad.get(0)[2], bad.get(0)[4], bad.get(0)[7]));
        // Field 5 carries the text of the query that produced the bad row.
        assertTrue(((String) bad.get(0)[5]).contains(badQuery));

        // A setup failure before any row is read fails the run in permissive mode too
        assertEquals("error", host.run(params("import_data", "target_table_name", "job.bad",
            "1_0_query_0", badQuery, "error_handling", "permissive", "bad_record_table_name", "job.export")).status());
    }

    @Test
    void importDataDryRunInsertsNothing() throws Exception {
        // A dry run reports the 3 rows as inserted but writes none of them to the target.
        ConnectorHost.Run run = host.run(params("import_data", "target_table_name", "job.dry",
            "1_0_query_0", "SELECT * FROM job_src", "ingestion_mode", "dry_run"));
        // Dry run still reads and converts every row, so a row that failed to convert would show
        // up here as an error or a skip.
        assertEquals("complete", run.status());
        assertEquals("3", run.results().get("rows_inserted"));
        assertEquals(0, host.rows("job.dry").size());
    }

    @Test
    void exportDataWritesTheInputTableToTheRemoteTable() throws Exception {
        // job_export takes job.export's two columns in order: an int id and a text name.
        sql("DROP TABLE IF EXISTS job_export", "CREATE TABLE job_export (id int, name text)");
        try {
            // job.export is passed as the run's input table, and each of its rows fills the two ?
            // parameters in column order.
            ConnectorHost.Run run = host.run(params("export_data",
                "remote_query", "INSERT INTO job_export VALUES (?, ?)"), "job.export");
            assertEquals("complete", run.status());
            assertEquals("2", run.results().get("rows_inserted"));
            // Arrays.asList is used because List.of rejects the null name of the second row.
            assertEquals(List.of(List.of("1", "a"), java.util.Arrays.asList("2", null)),
                         query("SELECT * FROM job_export ORDER BY id"));
            // A driver that batches without row counts
            sql("TRUNCATE job_export");
            // reWriteBatchedInserts=true makes the PostgreSQL driver rewrite the batch, and
            // rows_inserted must still report the 2 input rows.
            assertEquals("2", host.run(params("export_data", "remote_query", "INSERT INTO job_export VALUES (?, ?)",
                "jdbc_url", ConnectorHost.PG_URL + "?reWriteBatchedInserts=true"), "job.export").results()
                .get("rows_inserted"));
        } finally {
            sql("DROP TABLE IF EXISTS job_export");
        }
    }

    @Test
    void exportDataSetsEachColumnTypeAsItsParameter() throws Exception {
        // One PostgreSQL column per job.types column, in the same order: int8 and int16 both go to
        // smallint, the timestamp long to bigint, ulong to numeric(20,0) and the vector to text.
        sql("DROP TABLE IF EXISTS job_types",
            "CREATE TABLE job_types (b boolean, i8 smallint, i16 smallint, i int, l bigint, ts bigint, f real,"
            + " d double precision, ul numeric(20,0), dec numeric(10,2), dt date, tm time, dtm timestamp,"
            + " c varchar(8), s text, u uuid, by bytea, v text)");
        try {
            // Only the twelfth parameter, the time column tm, needs an explicit ::time cast in the
            // SQL.
            ConnectorHost.Run run = host.run(params("export_data", "remote_query",
                "INSERT INTO job_types VALUES (?,?,?,?,?,?,?,?,?,?,?,?::time,?,?,?,?,?,?)"), "job.types");
            assertEquals("complete", run.status());
            // Read back as text: the boolean as "t", the timestamp as its raw millisecond long,
            // the ulong at its full unsigned value, and the vector as its list of floats.
            assertEquals(List.of(java.util.Arrays.asList("t", "-8", "300", null, "9000000000", "1767225600000", "1.5",
                "2.25", "18446744073709551615", "12.30", "2026-01-03", "04:05:06", "2026-01-02 03:04:05", "abc", "text",
                "123e4567-e89b-12d3-a456-426614174000", "\\x0102", "[1.5, -2.0]")), query("SELECT * FROM job_types"));
        } finally {
            sql("DROP TABLE IF EXISTS job_types");
        }
    }

    @Test
    void remoteCatalogListsCatalogsSchemasTablesCapabilitiesAndDescriptions() throws Exception {
        // containsValue is used because the server may list other catalogs too; each catalog is a
        // JSON entry with a null schema.
        assertTrue(host.run(params("remote_catalog", "object_type", "catalogs")).results()
                       .containsValue("{\"catalog\":\"test\",\"schema\":null}"));
        assertTrue(host.run(params("remote_catalog", "object_type", "schemas")).results()
                       .containsValue("{\"catalog\":\"test\",\"schema\":\"public\"}"));
        // A table_list filtered to job_src returns it under table_0, fully qualified and typed as
        // TABLE.
        assertEquals("{\"catalog\":\"test\",\"schema\":\"public\",\"table\":\"job_src\",\"type\":\"TABLE\"}",
                     host.run(params("remote_catalog", "object_type", "table_list", "table", "job_src"))
                         .results().get("table_0"));
        // For PostgreSQL the capabilities qualify tables by schema but not by database, and they
        // report the current database.
        assertEquals("{\"qualify_database\":false,\"qualify_schema\":true,\"current_database\":\"test\"}",
                     host.run(params("remote_catalog", "object_type", "capabilities")).results().get("table_0"));
        // remote_tables is a JSON array of names; each described table's JSON comes back under
        // table_N.
        String described = host.run(params("remote_catalog", "object_type", "describe",
                                           "remote_tables", "[\"job_src\"]")).results().get("table_0");
        assertTrue(described.startsWith("{\"name\":\"job_src\",\"type_schema\":"), described);
        // amount is described as DECIMAL(10,2) and nullable, the same mapping createType uses.
        assertTrue(described.contains("\"amount\":[\"DECIMAL(10,2)\",\"nullable\"]"), described);
        // Without an object_type the result is just the table's catalog.schema.table name.
        assertEquals(Map.of("table_0", "test.public.job_src"),
                     host.run(params("remote_catalog", "table", "job_src")).results());
    }

    @Test
    void remoteCatalogOfASourceWithCatalogsOnlyTakesTheSchemaAsTheCatalog() throws Exception {
        // The test classpath holds the MariaDB driver, so the table is created directly through
        // DriverManager; CREATE OR REPLACE clears a table left by an earlier run.
        try (Connection conn = DriverManager.getConnection(MARIA_URL, MARIA_USER, "");
             Statement stmt = conn.createStatement()) {
            stmt.execute("CREATE OR REPLACE TABLE job_maria (id int)");
            Map<String, String> schemas = params("remote_catalog", maria());
            // Added after the maria() pairs, so the filter applies to the MariaDB database named
            // test.
            schemas.putAll(Map.of("object_type", "schemas", "catalog", "test"));
            // MariaDB reports its databases as catalogs, so test shows up as a catalog with a null
            // schema, and it is the only entry.
            assertEquals(Map.of("table_0", "{\"catalog\":\"test\",\"schema\":null}"), host.run(schemas).results());
            Map<String, String> tables = params("remote_catalog", maria());
            // The schema filter "test" is matched against MariaDB's catalogs, and the table comes
            // back with schema null.
            tables.putAll(Map.of("object_type", "table_list", "schema", "test", "table", "job_maria"));
            assertEquals(Map.of("table_0", "{\"catalog\":\"test\",\"schema\":null,\"table\":\"job_maria\",\"type\":\"TABLE\"}"),
                         host.run(tables).results());
        } finally {
            // Drops the table on a new connection, because the connection opened in the try block
            // is already closed when finally runs.
            try (Connection conn = DriverManager.getConnection(MARIA_URL, MARIA_USER, "")) {
                conn.createStatement().execute("DROP TABLE IF EXISTS job_maria");
            }
        }
    }

    @Test
    void theDriverJarIsFoundByFolderAndDownloadedFromKifs() throws Exception {
        // A path ending in "/" names a folder; the connector finds the jar inside it, while the
        // driver class name still comes from params.
        Path folder = Files.createTempDirectory("drivers");
        Files.copy(ConnectorHost.driverJar(), folder.resolve("postgresql.jar"));
        assertEquals("complete", host.run(params("validate_connection",
            "jdbc_driver_jar_path", folder + "/")).status());

        Files.createDirectories(host.kifs.resolve("drivers"));
        Files.copy(ConnectorHost.driverJar(), host.kifs.resolve("drivers/postgresql.jar"));
        Path temp = Files.createTempDirectory("connector-temp");
        assertEquals("complete", host.run(params("validate_connection",
            "jdbc_driver_jar_path", "kifs://drivers/postgresql.jar", "temp_directory", temp.toString())).status());
        // The connector deletes what it downloaded, leaving temp_directory empty after the run.
        try (var left = Files.list(temp)) {
            assertEquals(0, left.count());
        }
        // A kifs path that points at no file fails the run.
        assertEquals("error", host.run(params("validate_connection",
            "jdbc_driver_jar_path", "kifs://drivers/missing.jar", "temp_directory", temp.toString())).status());
    }

    // updateMetadataResult's fallbacks, through get_metadata

    @Test
    void metadataFallsBackToTheOrderBySplitWhenBoundsAreUnusable() throws Exception {
        // The rows give three kinds of bad bounds: a BC date, a value of 10^26 that is above the
        // unsigned 64-bit maximum, and an unsigned column that reaches 18446744073709551615, which
        // is past the signed long range.
        sql("DROP TABLE IF EXISTS job_bounds",
            "CREATE TABLE job_bounds (day date NOT NULL, big numeric(30,0) NOT NULL, ul numeric(20,0) NOT NULL)",
            "INSERT INTO job_bounds VALUES ('0044-03-15 BC', 1, 1), ('2026-01-03', 100000000000000000000000000,"
            + " 18446744073709551615)");
        try {
            // Non-ISO dates (BC): the filter column and its bounds are dropped, the count stays
            Map<String, String> dates = host.run(params("get_metadata", "remote_query", "SELECT day FROM job_bounds"))
                                            .results();
            // Only the record count is left in the results; no filter column, bounds or type.
            assertEquals(Map.of("remote_query_record_count", "2"), dates);
            // Integral bounds past the unsigned 64-bit range
            Map<String, String> big = host.run(params("get_metadata", "remote_query", "SELECT big FROM job_bounds"))
                                          .results();
            assertEquals(Map.of("remote_query_record_count", "2"), big);
            // Past a signed long but within an unsigned one: ulong
            Map<String, String> ulong = host.run(params("get_metadata", "remote_query", "SELECT ul FROM job_bounds"))
                                            .results();
            // The max is kept as the unsigned text value, which is larger than Long.MAX_VALUE, and
            // the type is reported as ulong.
            assertEquals("18446744073709551615", ulong.get("remote_query_filter_column_max"));
            assertEquals("ulong", ulong.get("remote_query_filter_column_type"));
            // An order-by expression without a filter column name picks no filter column
            assertEquals(Map.of("remote_query_record_count", "2"), host.run(params("get_metadata",
                "remote_query", "SELECT * FROM job_bounds", "remote_query_order_by", "day")).results());
            // No split: nothing is computed
            assertTrue(host.run(params("get_metadata", "remote_query", "SELECT * FROM job_bounds",
                                       "remote_query_no_split", "true")).results().isEmpty());
        } finally {
            // Dropped in finally so a failed assertion does not leave job_bounds for the next run.
            sql("DROP TABLE IF EXISTS job_bounds");
        }
    }
}
