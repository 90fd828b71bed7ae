/*
 * Runs the kiproc command-line tool in a child JVM with the test's own class path, against one
 * TalrotixServer started for the whole class, and checks the exit code, stdout and stderr it
 * leaves behind. The cmd helper adds the host and the server's port to every call, and createEcho
 * registers a procedure that runs EchoProc, so a test can see params, caller and input rows echoed
 * back in the run's results. The server and its procedures are shared by all tests, so each test
 * that creates a procedure deletes it again. Refusals are expected as exit code 1 with the message
 * on stderr.
 */
package com.talrotix;

import com.talrotix.server.TalrotixServer;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.io.File;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** kiproc run in its own process, as the user runs it, against the stand-in server of the test. */
class KiprocTest {
    /**
     * The child runs on the JDK under java.home, the same JDK that runs the tests, and gets the
     * test class path so that kiproc, EchoProc and the stub classes can all be found.
     */
    static final String JAVA = Paths.get(System.getProperty("java.home"), "bin", "java").toString();
    static final String CLASS_PATH = System.getProperty("java.class.path");

    static TalrotixServer server;
    /**
     * Kept as a string because it is only ever passed on as a command-line argument.
     */
    static String port;

    /**
     * The full text of both streams, so assertions can match on whole lines.
     */
    record Result(int exitCode, String out, String err) {
    }

    @BeforeAll
    static void startServer() throws Exception {
        // One table, items, with an int id and a string name and two rows, (1, "one") and (2,
        // "two"); the execute test reads its name column back as row0=one and row1=two.
        Path tables = Files.createTempFile("tables", ".json");
        Files.writeString(tables, "[{\"name\": \"items\", \"columns\": [{\"name\": \"id\", \"type\": \"int\"},"
                                  + "{\"name\": \"name\", \"type\": \"string\"}], \"rows\": [[1, \"one\"], [2, \"two\"]]}]");
        // Port 0 lets the system pick a free port, so the real port has to be read back from the
        // URL afterwards.
        server = new TalrotixServer(0, tables, Files.createTempDirectory("kifs"));
        server.start();
        port = server.getUrl().replaceAll(".*:", "");
    }

    @AfterAll
    static void stopServer() {
        server.stop();
    }

    static Result kiproc(String... args) throws Exception {
        List<String> command = new ArrayList<>(List.of(JAVA, "-cp", CLASS_PATH, "com.talrotix.kiproc"));
        command.addAll(List.of(args));
        // Output goes to files rather than pipes, so a child with a lot of output cannot fill a
        // pipe buffer and block while waitFor is still waiting for it to end.
        File out = File.createTempFile("kiproc", ".out");
        File err = File.createTempFile("kiproc", ".err");
        Process process = new ProcessBuilder(command).redirectOutput(out).redirectError(err).start();
        int exitCode = process.waitFor();
        return new Result(exitCode, Files.readString(out.toPath(), StandardCharsets.UTF_8),
                          Files.readString(err.toPath(), StandardCharsets.UTF_8));
    }

    /** kiproc against the server with -cmd and the options given. */
    static Result cmd(String command, String... options) throws Exception {
        List<String> args = new ArrayList<>(List.of("-host", "127.0.0.1", "-port", port, "-cmd", command));
        args.addAll(List.of(options));
        return kiproc(args.toArray(new String[0]));
    }

    static void createEcho(String name) throws Exception {
        // Each -procarg adds one argument, so the procedure runs as java -cp <class path>
        // com.talrotix.EchoProc.
        Result result = cmd("create", "-procname", name, "-proccmd", JAVA, "-procarg", "-cp", "-procarg", CLASS_PATH,
                            "-procarg", "com.talrotix.EchoProc");
        // Expects the whole stdout, trailing blank line included; stderr is passed as the failure
        // message.
        assertEquals("Procedure " + name + " created at http://127.0.0.1:" + port + "\n\n", result.out(), result.err());
    }

    static String runId(Result result) {
        // Takes the first run id printed; if none is found, the test fails and shows both streams.
        Matcher matcher = Pattern.compile("Run id (\\S+) created").matcher(result.out());
        assertTrue(matcher.find(), result.out() + result.err());
        return matcher.group(1);
    }

    @Test
    void showCreateAndDelete() throws Exception {
        // Holds only if no other test has left a procedure behind on the shared server.
        assertEquals("No procedures exist for http://127.0.0.1:" + port + "\n", cmd("show").out());

        Path folder = Files.createTempDirectory("procfiles");
        Files.writeString(folder.resolve("a.sh"), "echo a");
        Files.writeString(folder.resolve("b.txt"), "b");
        Result created = cmd("create", "-procname", "files", "-proccmd", "sh", "-procarg", "a.sh", "-procarg", "two",
                             "-procfile", folder.resolve("a.sh").toString(), "-procfile", folder.resolve("b.txt").toString(),
                             "-procmode", "nondistributed");
        assertEquals(0, created.exitCode(), created.err());
        createEcho("echo");

        String shown = cmd("show").out();
        // (?s) lets . match newlines, so the pattern checks in order the name, mode and command,
        // then the file list, then both args.
        assertTrue(shown.matches("(?s).*files +nondistributed +sh\n  Files:\n.*a\\.sh\n.*  Args:\n    a\\.sh\n    two\n.*"), shown);
        assertTrue(shown.contains(folder.resolve("b.txt").toString()), shown);
        // createEcho passes no -procmode, yet echo is listed as distributed.
        assertTrue(shown.matches("(?s).*\n\necho +distributed +" + Pattern.quote(JAVA) + "\n.*EchoProc\n.*"), shown);

        assertEquals("Procedure files deleted at http://127.0.0.1:" + port + "\n", cmd("delete", "-procname", "files").out());
        assertFalse(cmd("show").out().contains("files"));
        cmd("delete", "-procname", "echo");
    }

    @Test
    void executeWithEveryOptionAndWait() throws Exception {
        createEcho("exec");
        // The key is split off at the first colon only, so greeting:hello:world gives the value
        // hello:world (checked below). With echo_input set, EchoProc echoes the rows, and the
        // single input column items.name makes them one and two instead of 1,one.
        Result result = cmd("execute", "-procname", "exec", "-procparam", "greeting:hello:world", "-procparam", "echo_input:1",
                            "-procinputtable", "items", "-procinputcolumn", "items.name",
                            "-procoutputtable", "kt.out", "-procoption", "use_cached_input.4,5", "-wait", "30");
        String runId = runId(result);
        String out = result.out();
        // -wait 30 makes kiproc print the final statuses and timings of the run, which must
        // already be complete.
        assertTrue(out.contains("Statuses:\n{" + runId + "=complete}\nTimings:\n" + runId + "\n  1_0\n"), out);
        assertTrue(out.matches("(?s).*    run_time=\\d+\n.*"), out);
        assertTrue(out.contains("    param.greeting=hello:world\n"), out);
        assertTrue(out.contains("    row0=one\n") && out.contains("    row1=two\n"), out);
        cmd("delete", "-procname", "exec");
    }

    @Test
    void executeWithoutWaitThenStatus() throws Exception {
        createEcho("status");
        // exec is accepted for execute. Without -wait the first run may still be going, so only
        // first= is checked later.
        String first = runId(cmd("exec", "-procname", "status"));
        // EchoProc copies the request's username into its result user, so -user ann shows up as
        // user=ann.
        String second = runId(kiproc("-host", "127.0.0.1", "-port", port, "-user", "ann", "-pwd", "pw", "-cmd", "execute",
                                     "-procname", "status", "-wait", "30"));
        Result one = cmd("status", "-procrunid", second);
        assertTrue(one.out().startsWith("Statuses:\n{" + second + "=complete}\n"), one.out());
        assertTrue(one.out().contains("    user=ann\n"), one.out());

        Result all = cmd("status");
        assertTrue(all.out().contains(first + "="), all.out());
        assertTrue(all.out().contains(second + "=complete"), all.out());
        cmd("delete", "-procname", "status");
    }

    @Test
    void killOneRunThenAllRunning() throws Exception {
        // sleep 60 keeps the runs alive long enough to kill them.
        assertEquals(0, cmd("create", "-procname", "sleeper", "-proccmd", "sleep", "-procarg", "60").exitCode());
        String first = runId(cmd("execute", "-procname", "sleeper"));
        String second = runId(cmd("execute", "-procname", "sleeper"));
        String third = runId(cmd("execute", "-procname", "sleeper"));

        Result killed = cmd("kill", "-procrunid", first);
        assertEquals(0, killed.exitCode(), killed.err());
        String statuses = cmd("status").out();
        assertTrue(statuses.contains(first + "=killed") && statuses.contains(second + "=running"), statuses);

        // Without -procrunid every run still running is killed.
        cmd("kill");
        statuses = cmd("status").out();
        assertTrue(statuses.contains(second + "=killed") && statuses.contains(third + "=killed"), statuses);
        cmd("delete", "-procname", "sleeper");
    }

    @Test
    void helpAndVersion() throws Exception {
        assertEquals(new Result(0, "1.6\n", ""), kiproc("-version"));
        Result help = kiproc("-help");
        // -help exits with 1, not 0.
        assertEquals(1, help.exitCode());
        assertTrue(help.out().startsWith("Usage: kiproc [-options] -cmd <cmd>"), help.out());
    }

    @Test
    void optionMistakesExitWithTheirMessage() throws Exception {
        assertMistake(cmd("create", "-procname"), "-procname option missing argument");
        // A parameter needs a non-empty key and a non-empty value around a colon.
        assertMistake(cmd("execute", "-procname", "x", "-procparam", "novalue"), "Illegal format [novalue] for parameter");
        assertMistake(cmd("execute", "-procname", "x", "-procparam", ":value"), "Illegal format [:value] for parameter");
        assertMistake(cmd("execute", "-procname", "x", "-procparam", "key:"), "Illegal format [key:] for parameter");
        // An input column must be exactly table.column, with one dot.
        assertMistake(cmd("execute", "-procname", "x", "-procinputcolumn", "s.t.c"), "Illegal format [s.t.c] for input column");
        assertMistake(cmd("execute", "-procname", "x", "-procinputcolumn", "table"), "Illegal format [table] for input column");
        assertMistake(kiproc("-host", "127.0.0.1", "-port", "abc"), "Unable to parse -p/-port argument [abc]");
        assertMistake(kiproc("-host", "127.0.0.1", "-port", "0"), "-p/-port must be a positive non zero integer");
        assertMistake(cmd("execute", "-wait", "soon"), "Unable to parse -wait argument [soon]");
        assertMistake(cmd("execute", "-wait", "0"), "-wait must be a positive non zero integer");
        assertMistake(cmd("show", "-verbose", "maybe"), "Illegal argument maybe for option -verbose");
        // The child inherits the test's environment, so this only passes where KI_HOST is not set.
        assertMistake(kiproc("-cmd", "show"), "No -host option and KI_HOST not found in environment");
        assertMistake(cmd("restart"), "Illegal command argument restart");

        // An unknown option is reported on stdout followed by the usage, so assertMistake, which
        // reads stderr, does not fit here.
        Result unknownOption = cmd("show", "-bogus", "1");
        assertEquals(1, unknownOption.exitCode());
        assertTrue(unknownOption.out().startsWith("illegal argument -bogus found\n\nUsage:"), unknownOption.out());
    }

    @Test
    void serverRefusalsExitWithTheServersMessage() throws Exception {
        createEcho("twice");
        // Creating a name that already exists is refused, and the server's message includes the
        // name.
        assertMistake(cmd("create", "-procname", "twice", "-proccmd", "true"), "twice");
        assertMistake(cmd("create", "-procname", "mode", "-proccmd", "true", "-procmode", "sideways"), "sideways");
        assertMistake(cmd("delete", "-procname", "nothing"), "Proc nothing does not exist");
        assertMistake(cmd("execute", "-procname", "nothing"), "Proc nothing does not exist");
        cmd("delete", "-procname", "twice");

        int closedPort;
        // Binding port 0 and closing the socket at once yields a port that nothing listens on.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        assertMistake(kiproc("-host", "127.0.0.1", "-port", String.valueOf(closedPort), "-cmd", "show"),
                      "Connection refused");
    }

    static void assertMistake(Result result, String message) {
        // stdout is shown if the exit code is wrong.
        assertEquals(1, result.exitCode(), result.out());
        assertTrue(result.err().contains(message), result.err());
    }
}
