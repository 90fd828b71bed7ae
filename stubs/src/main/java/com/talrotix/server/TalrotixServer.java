// Stand-in for the Talrotix database server (the real one cannot be had here). It listens on
// 127.0.0.1, keeps tables in memory (loaded at start from a JSON file), registers types, serves
// KIFS files from a folder, and hosts procedures: each run starts the procedure's command as a
// process with TALROTIX_PROC_REQUEST naming the request file that com.talrotix.ProcData reads.
// Start: java -jar talrotix-server.jar -port 9191 -tables stubs/tables.json -kifs <folder>
package com.talrotix.server;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.gpudb.Json;
import com.gpudb.Type;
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
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.talrotix.ProcData;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

public class TalrotixServer {
    private static final Pattern CHAR_N = Pattern.compile("char(\\d+)");

    /** A table: its type and its rows, a value a column (Integer, Long, Float, Double, String or byte[]). */
    public static final class Table {
        public final Type type;
        public final List<Object[]> rows = new ArrayList<>();

        Table(Type type) {
            this.type = type;
        }
    }

    private static final class Proc {
        CreateProcRequest definition;
        Path folder;
    }

    private static final class Run {
        String procName;
        Process process;
        String status = "running";
        long start = System.currentTimeMillis();
        long end;
        Path resultsFile;
        Map<String, String> results = new HashMap<>();
    }

    private final HttpServer http;
    private final Path kifs;
    private final Path workDir;
    private final Map<String, Table> tables = new LinkedHashMap<>();
    private final Map<String, Type> types = new HashMap<>();
    private final Map<String, Proc> procs = new LinkedHashMap<>();
    private final Map<String, Run> runs = new LinkedHashMap<>();
    private int nextId = 1;

    /** Loads the tables (a JSON file, may be null) and binds 127.0.0.1:port (0 picks a free port). */
    public TalrotixServer(int port, Path tablesFile, Path kifs) throws IOException {
        this.kifs = kifs;
        this.workDir = Files.createTempDirectory("talrotix-server");
        if (tablesFile != null) {
            for (JsonNode table : Json.MAPPER.readTree(tablesFile.toFile())) {
                loadTable(table);
            }
        }
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/", this::handle);
    }

    public static void main(String[] args) throws Exception {
        int port = 9191;
        Path tablesFile = null;
        Path kifs = null;
        for (int i = 0; i + 1 < args.length; i += 2) {
            switch (args[i]) {
                case "-port":
                    port = Integer.parseInt(args[i + 1]);
                    break;
                case "-tables":
                    tablesFile = Paths.get(args[i + 1]);
                    break;
                case "-kifs":
                    kifs = Paths.get(args[i + 1]);
                    break;
                default:
                    throw new IllegalArgumentException("Unknown option " + args[i]
                        + "; usage: -port <port> -tables <json file> -kifs <folder>");
            }
        }
        TalrotixServer server = new TalrotixServer(port, tablesFile, kifs);
        server.start();
        System.out.println("Talrotix stand-in server listening on " + server.getUrl());
    }

    public void start() {
        http.start();
    }

    /** Stops listening and ends every running procedure. */
    public synchronized void stop() {
        http.stop(0);
        for (Run run : runs.values()) {
            if (run.process != null && run.process.isAlive()) {
                destroy(run.process);
            }
        }
    }

    public String getUrl() {
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    public synchronized Table getTable(String name) {
        return tables.get(name);
    }

    private void loadTable(JsonNode definition) throws IOException {
        List<Type.Column> columns = new ArrayList<>();
        for (JsonNode column : definition.get("columns")) {
            List<String> properties = new ArrayList<>();
            column.path("properties").forEach(p -> properties.add(p.asText()));
            columns.add(new Type.Column(column.get("name").asText(), Type.fromBaseType(column.get("type").asText()),
                                        properties));
        }
        String name = definition.get("name").asText();
        Table table = new Table(new Type(name, columns));
        for (JsonNode row : definition.path("rows")) {
            ObjectNode record = Json.MAPPER.createObjectNode();
            for (int i = 0; i < columns.size(); i++) {
                record.set(columns.get(i).getName(), row.get(i));
            }
            try {
                table.rows.add(toRow(table.type, record, false));
            } catch (IllegalArgumentException e) {
                throw new IOException("Table " + name + ": " + e.getMessage());
            }
        }
        tables.put(name, table);
    }

    // ------------------------------------------------------------------ HTTP

    private void handle(HttpExchange exchange) throws IOException {
        ObjectNode reply = Json.MAPPER.createObjectNode();
        try {
            JsonNode request = Json.MAPPER.readTree(exchange.getRequestBody());
            Object data;
            synchronized (this) {
                data = dispatch(exchange.getRequestURI().getPath(), request, credentials(exchange));
            }
            reply.put("status", "OK");
            reply.put("message", "");
            reply.set("data", Json.MAPPER.valueToTree(data));
        } catch (Exception e) {
            reply.put("status", "ERROR");
            reply.put("message", (e.getMessage() == null) ? e.toString() : e.getMessage());
        }
        byte[] body = Json.MAPPER.writeValueAsBytes(reply);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** User and password of the request's basic authorization, empty when none was sent. */
    private static String[] credentials(HttpExchange exchange) {
        String header = exchange.getRequestHeaders().getFirst("Authorization");
        if (header == null || !header.startsWith("Basic ")) {
            return new String[] {"", ""};
        }
        String decoded = new String(Base64.getDecoder().decode(header.substring(6)), StandardCharsets.UTF_8);
        int colon = decoded.indexOf(':');
        return new String[] {decoded.substring(0, colon), decoded.substring(colon + 1)};
    }

    private Object dispatch(String endpoint, JsonNode request, String[] user) throws Exception {
        switch (endpoint) {
            case "/create/type":
                return createType(Json.MAPPER.treeToValue(request, CreateTypeRequest.class));
            case "/show/types":
                return showTypes(request.path("type_id").asText());
            case "/show/table":
                return showTable(request.path("table_name").asText(),
                                 request.path("options").path("get_sizes").asText().equalsIgnoreCase("true"));
            case "/show/system/properties":
                Map<String, String> properties = new HashMap<>();
                // The stub reports only these two properties: external authentication fixed off,
                // and its own URL as the one worker URL. The real server reports its whole
                // configuration and one URL per worker rank.
                properties.put("conf.enable_external_authentication", "FALSE");
                properties.put("conf.worker_http_server_urls", getUrl());
                return new ShowSystemPropertiesResponse(properties);
            case "/insert/records":
                return insertRecords(request);
            case "/download/files":
                return downloadFiles(request);
            case "/create/proc":
                return createProc(Json.MAPPER.treeToValue(request, CreateProcRequest.class));
            case "/show/proc":
                return showProc(Json.MAPPER.treeToValue(request, ShowProcRequest.class));
            case "/delete/proc":
                return deleteProc(Json.MAPPER.treeToValue(request, DeleteProcRequest.class));
            case "/execute/proc":
                return executeProc(Json.MAPPER.treeToValue(request, ExecuteProcRequest.class), user);
            case "/kill/proc":
                return killProc(Json.MAPPER.treeToValue(request, KillProcRequest.class));
            case "/show/proc/status":
                return showProcStatus(Json.MAPPER.treeToValue(request, ShowProcStatusRequest.class));
            default:
                throw new IllegalArgumentException("Unknown endpoint " + endpoint);
        }
    }

    // ------------------------------------------------------------------ types and tables

    private CreateTypeResponse createType(CreateTypeRequest request) throws Exception {
        String typeId = String.valueOf(nextId++);
        types.put(typeId, Type.fromSchema(request.getLabel(), request.getTypeDefinition(), request.getProperties()));
        return new CreateTypeResponse(typeId);
    }

    private Map<String, Object> showTypes(String typeId) {
        Type type = types.get(typeId);
        if (type == null) {
            throw new IllegalArgumentException("Type " + typeId + " does not exist");
        }
        Map<String, Object> response = new HashMap<>();
        response.put("type_id", typeId);
        response.put("type_schema", type.getSchema());
        response.put("properties", type.getProperties());
        return response;
    }

    private Table table(String name) {
        Table table = tables.get(name);
        if (table == null) {
            throw new IllegalArgumentException("Table " + name + " does not exist");
        }
        return table;
    }

    private ShowTableResponse showTable(String name, boolean getSizes) {
        Table table = table(name);
        return new ShowTableResponse(name, table.type.getSchema(), table.type.getProperties(),
                                     getSizes ? table.rows.size() : 0);
    }

    private Map<String, Object> insertRecords(JsonNode request) {
        Table table = table(request.path("table_name").asText());
        JsonNode options = request.path("options");
        boolean partial = options.path("allow_partial_batch").asText().equalsIgnoreCase("true");
        boolean truncate = options.path("truncate_strings").asText().equalsIgnoreCase("true");
        List<Object[]> rows = new ArrayList<>();
        List<String> errors = new ArrayList<>();
        for (JsonNode record : request.path("records")) {
            try {
                rows.add(toRow(table.type, record, truncate));
            } catch (IllegalArgumentException e) {
                if (!partial) {
                    throw new IllegalArgumentException("Insert into " + request.path("table_name").asText()
                                                       + " refused: " + e.getMessage());
                }
                errors.add(e.getMessage());
            }
        }
        table.rows.addAll(rows);
        Map<String, Object> response = new HashMap<>();
        response.put("count_inserted", rows.size());
        // No primary key is kept, so count_updated is always 0 and every accepted record is
        // appended. The real server can update or discard records that match an existing primary
        // key.
        response.put("count_updated", 0);
        response.put("errors", errors);
        return response;
    }

    /** Checks a record (values by column name) against the type and returns its row. */
    private static Object[] toRow(Type type, JsonNode record, boolean truncate) {
        record.fieldNames().forEachRemaining(name -> {
            if (type.getColumnIndex(name) < 0) {
                throw new IllegalArgumentException("Column " + name + " does not exist");
            }
        });
        Object[] row = new Object[type.getColumnCount()];
        for (int i = 0; i < row.length; i++) {
            Type.Column column = type.getColumn(i);
            JsonNode value = record.path(column.getName());
            if (value.isNull() || value.isMissingNode()) {
                if (!column.isNullable()) {
                    throw new IllegalArgumentException("Column " + column.getName() + " is not nullable");
                }
                continue;
            }
            String baseType = column.getBaseType();
            boolean valid;
            switch (baseType) {
                case "int":
                    valid = value.isIntegralNumber() && value.canConvertToInt();
                    row[i] = value.intValue();
                    break;
                case "long":
                    valid = value.isIntegralNumber() && value.canConvertToLong();
                    row[i] = value.longValue();
                    break;
                case "float":
                    valid = value.isNumber();
                    row[i] = value.floatValue();
                    break;
                case "double":
                    valid = value.isNumber();
                    row[i] = value.doubleValue();
                    break;
                case "bytes":
                    valid = value.isTextual();
                    try {
                        row[i] = Base64.getDecoder().decode(value.asText());
                    } catch (IllegalArgumentException e) {
                        valid = false;
                    }
                    break;
                default:
                    valid = value.isTextual();
                    row[i] = value.asText();
                    for (String property : column.getProperties()) {
                        Matcher charN = CHAR_N.matcher(property.trim().toLowerCase());
                        int limit = charN.matches() ? Integer.parseInt(charN.group(1)) : Integer.MAX_VALUE;
                        if (valid && value.asText().length() > limit) {
                            if (!truncate) {
                                throw new IllegalArgumentException("Value of column " + column.getName()
                                                                   + " is longer than " + property);
                            }
                            row[i] = value.asText().substring(0, limit);
                        }
                    }
                    break;
            }
            if (!valid) {
                throw new IllegalArgumentException("Value " + value + " of column " + column.getName()
                                                   + " is not of type " + baseType);
            }
        }
        return row;
    }

    private Map<String, Object> downloadFiles(JsonNode request) throws IOException {
        if (kifs == null) {
            throw new IllegalArgumentException("No KIFS folder was given to the server");
        }
        List<String> names = new ArrayList<>();
        List<byte[]> data = new ArrayList<>();
        for (JsonNode name : request.path("file_names")) {
            Path file = kifs.resolve(name.asText());
            if (!Files.isRegularFile(file)) {
                throw new IllegalArgumentException("KIFS file " + name.asText() + " does not exist");
            }
            names.add(name.asText());
            data.add(Files.readAllBytes(file));
        }
        Map<String, Object> response = new HashMap<>();
        response.put("file_names", names);
        response.put("file_data", data);
        return response;
    }

    // ------------------------------------------------------------------ procedures

    private Proc proc(String name) {
        Proc proc = procs.get(name);
        if (proc == null) {
            throw new IllegalArgumentException("Proc " + name + " does not exist");
        }
        return proc;
    }

    private CreateProcResponse createProc(CreateProcRequest request) throws IOException {
        String name = request.getProcName();
        if (name == null || name.isEmpty()) {
            throw new IllegalArgumentException("No proc name given");
        }
        if (procs.containsKey(name)) {
            throw new IllegalArgumentException("Proc " + name + " already exists");
        }
        String mode = request.getExecutionMode();
        if (!"distributed".equals(mode) && !"nondistributed".equals(mode)) {
            throw new IllegalArgumentException("Invalid execution mode " + mode + ", distributed or nondistributed expected");
        }
        Proc proc = new Proc();
        proc.definition = request;
        proc.folder = Files.createDirectories(workDir.resolve("procs").resolve(name));
        if (request.getFiles() != null) {
            for (Map.Entry<String, ByteBuffer> file : request.getFiles().entrySet()) {
                Path path = proc.folder.resolve(file.getKey().replaceFirst("^/+", ""));
                Files.createDirectories(path.getParent());
                ByteBuffer buffer = file.getValue().duplicate();
                byte[] bytes = new byte[buffer.remaining()];
                buffer.get(bytes);
                Files.write(path, bytes);
            }
        }
        procs.put(name, proc);
        return new CreateProcResponse(name);
    }

    private ShowProcResponse showProc(ShowProcRequest request) throws IOException {
        boolean includeFiles = request.getOptions() != null
                               && "true".equalsIgnoreCase(request.getOptions().get("include_files"));
        List<String> names = new ArrayList<>();
        List<String> modes = new ArrayList<>();
        List<Map<String, ByteBuffer>> files = new ArrayList<>();
        List<String> commands = new ArrayList<>();
        List<List<String>> args = new ArrayList<>();
        List<Map<String, String>> options = new ArrayList<>();
        String only = request.getProcName();
        for (Proc proc : (only == null || only.isEmpty()) ? procs.values() : List.of(proc(only))) {
            CreateProcRequest definition = proc.definition;
            names.add(definition.getProcName());
            modes.add(definition.getExecutionMode());
            Map<String, ByteBuffer> procFiles = new LinkedHashMap<>();
            if (definition.getFiles() != null) {
                for (String file : definition.getFiles().keySet()) {
                    procFiles.put(file, ByteBuffer.wrap(includeFiles
                        ? Files.readAllBytes(proc.folder.resolve(file.replaceFirst("^/+", ""))) : new byte[0]));
                }
            }
            files.add(procFiles);
            commands.add(definition.getCommand() == null ? "" : definition.getCommand());
            args.add(definition.getArgs() == null ? new ArrayList<>() : definition.getArgs());
            options.add(definition.getOptions() == null ? new HashMap<>() : definition.getOptions());
        }
        return new ShowProcResponse(names, modes, files, commands, args, options);
    }

    private DeleteProcResponse deleteProc(DeleteProcRequest request) throws IOException {
        Proc proc = proc(request.getProcName());
        procs.remove(request.getProcName());
        try (Stream<Path> paths = Files.walk(proc.folder)) {
            paths.sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
        }
        return new DeleteProcResponse(request.getProcName());
    }

    private ExecuteProcResponse executeProc(ExecuteProcRequest request, String[] user) throws IOException {
        Proc proc = proc(request.getProcName());
        String runId = String.valueOf(nextId++);
        Path runFolder = Files.createDirectories(workDir.resolve("runs").resolve(runId));

        Map<String, String> requestInfo = new HashMap<>();
        // Every run gets rank 1 and TOM 0 and starts a single process, even when the proc was
        // created in distributed mode. The real server starts one instance per TOM on each worker
        // rank, each with its own rank and TOM numbers and its own share of the input rows.
        requestInfo.put("rank_number", "1");
        requestInfo.put("tom_number", "0");
        requestInfo.put("run_id", runId);
        requestInfo.put("proc_name", request.getProcName());
        requestInfo.put("head_url", getUrl());
        requestInfo.put("username", user[0]);
        requestInfo.put("password", user[1]);

        List<Map<String, Object>> inputData = new ArrayList<>();
        if (request.getInputTableNames() != null) {
            for (String tableName : request.getInputTableNames()) {
                inputData.add(inputTable(tableName, request.getInputColumnNames() == null ? null
                                                    : request.getInputColumnNames().get(tableName)));
            }
        }

        Run run = new Run();
        run.procName = request.getProcName();
        run.resultsFile = runFolder.resolve("results.json");
        Map<String, Object> procRequest = new LinkedHashMap<>();
        procRequest.put("request_info", requestInfo);
        procRequest.put("params", request.getParams() == null ? new HashMap<>() : request.getParams());
        procRequest.put("bin_params", request.getBinParams() == null ? new HashMap<>() : request.getBinParams());
        procRequest.put("input_data", inputData);
        procRequest.put("output_table_names", request.getOutputTableNames() == null ? new ArrayList<>()
                                                                                      : request.getOutputTableNames());
        procRequest.put("results_file", run.resultsFile.toString());
        Path requestFile = runFolder.resolve("request.json");
        Json.MAPPER.writeValue(requestFile.toFile(), procRequest);

        List<String> command = new ArrayList<>();
        command.add(proc.definition.getCommand());
        if (proc.definition.getArgs() != null) {
            command.addAll(proc.definition.getArgs());
        }
        ProcessBuilder builder = new ProcessBuilder(command).directory(proc.folder.toFile()).inheritIO();
        builder.environment().put(ProcData.REQUEST_VARIABLE, requestFile.toString());
        runs.put(runId, run);
        try {
            run.process = builder.start();
            Thread waiter = new Thread(() -> finish(run));
            waiter.setDaemon(true);
            waiter.start();
        } catch (IOException e) {
            System.err.println("Run " + runId + " of proc " + run.procName + " could not start: " + e.getMessage());
            run.status = "error";
            run.end = System.currentTimeMillis();
        }
        return new ExecuteProcResponse(runId);
    }

    /** The rows of an input table, column by column; only the named columns when some are named. */
    private Map<String, Object> inputTable(String tableName, List<String> columnNames) {
        Table table = table(tableName);
        List<Map<String, Object>> columns = new ArrayList<>();
        for (int i = 0; i < table.type.getColumnCount(); i++) {
            Type.Column column = table.type.getColumn(i);
            if (columnNames != null && !columnNames.isEmpty() && !columnNames.contains(column.getName())) {
                continue;
            }
            List<Object> values = new ArrayList<>();
            for (Object[] row : table.rows) {
                values.add(row[i]);
            }
            Map<String, Object> data = new LinkedHashMap<>();
            data.put("name", column.getName());
            data.put("type", column.getBaseType());
            data.put("properties", column.getProperties());
            data.put("values", values);
            columns.add(data);
        }
        if (columnNames != null && columns.size() < columnNames.size()) {
            throw new IllegalArgumentException("Input columns " + columnNames + " are not all in table " + tableName);
        }
        Map<String, Object> input = new LinkedHashMap<>();
        input.put("table_name", tableName);
        input.put("size", table.rows.size());
        input.put("columns", columns);
        return input;
    }

    /** Waits for the run's process: complete when it called ProcData.complete(), else error. */
    private void finish(Run run) {
        try {
            run.process.waitFor();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        synchronized (this) {
            run.end = System.currentTimeMillis();
            if (run.status.equals("running")) {
                run.status = Files.exists(run.resultsFile) ? "complete" : "error";
            }
            if (run.status.equals("complete")) {
                try {
                    run.results = Json.MAPPER.readValue(run.resultsFile.toFile(),
                        Json.MAPPER.getTypeFactory().constructMapType(HashMap.class, String.class, String.class));
                } catch (IOException e) {
                    run.status = "error";
                }
            }
        }
    }

    private static void destroy(Process process) {
        process.descendants().forEach(ProcessHandle::destroyForcibly);
        process.destroyForcibly();
    }

    private List<String> selectRuns(String runId) {
        if (runId == null || runId.isEmpty()) {
            return new ArrayList<>(runs.keySet());
        }
        if (!runs.containsKey(runId)) {
            throw new IllegalArgumentException("Run id " + runId + " does not exist");
        }
        return List.of(runId);
    }

    private KillProcResponse killProc(KillProcRequest request) {
        List<String> killed = new ArrayList<>();
        for (String runId : selectRuns(request.getRunId())) {
            Run run = runs.get(runId);
            if (run.status.equals("running")) {
                run.status = "killed";
                destroy(run.process);
                killed.add(runId);
            }
        }
        return new KillProcResponse(killed);
    }

    private ShowProcStatusResponse showProcStatus(ShowProcStatusRequest request) {
        Map<String, String> names = new LinkedHashMap<>();
        Map<String, String> statuses = new LinkedHashMap<>();
        Map<String, Map<String, Map<String, Long>>> timings = new LinkedHashMap<>();
        Map<String, Map<String, Map<String, String>>> results = new LinkedHashMap<>();
        for (String runId : selectRuns(request.getRunId())) {
            Run run = runs.get(runId);
            names.put(runId, run.procName);
            statuses.put(runId, run.status);
            Map<String, Long> timing = new LinkedHashMap<>();
            timing.put("start_time", run.start);
            if (run.end > 0) {
                timing.put("end_time", run.end);
                timing.put("run_time", run.end - run.start);
            }
            // Timings and results cover one data segment only, keyed 1_0 to match the fixed rank
            // and TOM. The real server reports one entry per rank and TOM that ran.
            timings.put(runId, Map.of("1_0", timing));
            results.put(runId, Map.of("1_0", run.results));
        }
        return new ShowProcStatusResponse(names, statuses, timings, results);
    }
}
