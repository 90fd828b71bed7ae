package com.talrotix;

import com.gpudb.GPUdb;
import com.gpudb.GPUdbBase;
import com.gpudb.protocol.CreateProcRequest;
import com.gpudb.protocol.CreateProcResponse;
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

import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Provides access to manage procedures in Talrotix.
 */
class kiproc {
	/** Version of the kiproc tool */
	static String version = "1.6";
	/** Target host name */
	static String optHost;
	/** Target URL */
	static String optUrl;
	/** Target port */
	static int optPort = 0;
	/** Target port, if not specified, or by KI_PORT environ variable */
	static int optDefaultPort = 9191;
	/** User id to run as, overrides KI_USER */
	static String optUser;
	/** Password for user id to run as, overrides KI_PWD */
	static String optPwd;
	/** Name of the procedure */
	static String optProcName = null;
	/** Execution mode of the procedure, default is distributed */
	static String optProcExecMode = "distributed";
	/** Name value pairs of the files for the procedure */
	static Map<String, ByteBuffer> optProcFiles = null;
	/** Command used for the procedure */
	static String optProcCommand = null;
	/** Arguments for the procedure */
	static List<String> optProcArgs = null;
	/** Options for the procedure */
	static Map<String, String> optProcOptions = null;
	/** Parameters for the procedure -- a map of string keys to string values */
	static Map<String, String> optProcParams = null;
	/** String to ByteBuffer params */
	static Map<String, ByteBuffer> optProcBinParams = null;
	/** Procedure input table names */
	static List<String> optProcInputTableNames = null;
	/** Procedure input column names */
	static Map<String, List<String>> optProcInputColumnNames = null;
	/** Procedure output table names */
	static List<String> optProcOutputTableNames = null;
	/** Procedure run Id */
	static String optProcRunId = null;
	/** Wait option: wait up to optWaitSecs for a procedure to complete */
	static int optWaitSecs = 0;
	/** Command to run, show, create, delete, execute, kill, status */
	static String optCmd = "show";
	/** Verbose flag  */
	static int optVerbose = 0;
	/** Table argument for various commands */
	static String optTable;
	/** Connection to Talrotix */
	static GPUdb kiCon;

	/**
	 * Terminate with fatal error, print message first.
	 */
	private static void fatal(String msg) {
		// Exits with status 1 and never returns. Callers rely on this, for example the switch
		// default in procOptsTrueFalse and the null buf in addProcFile.
		System.err.println(msg);
		System.exit(1);
	}
	/**
	 * Accept true/false, or 0/1 as a boolean flag.
	 */
	private static int procOptsTrueFalse(String argStr, String argName){
		// The default branch never returns, so val is only ever 0 or 1.
		int val = 0;
		switch(argStr){
			case "0":
			case "no":
			case "false":
				val = 0;
			break;
			case "1":
			case "yes":
			case "true":
				val = 1;
			break;

			default:
			fatal("Illegal argument " + argStr + " for option " + argName + ", 0/1 or true/false expected.");
		}
		return val;
	}
	/**
	 * get environ func returns "" if undefined, so callers test length() instead of null
	 */
	private static String osGetEnv(String s){
		 String arg = System.getenv(s);
		 if (arg == null){
			 arg = "";
		 }
		 return arg;
	}
	/**
	 * Add an argument to the procedure argument vector.
	 */
	private static void addProcArg(String s) throws Exception {
		// These collections stay null when their option is never given, and null is what goes into
		// the requests.
		if (optProcArgs == null) {
			optProcArgs = new ArrayList<String>();
		}
		optProcArgs.add(s);
	}

	/**
	 * Add a procedure file to the procedure file vector.
	 */
	private static void addProcFile(String f) throws Exception {
		byte[] buf = null;
		// Validate file can be read
		Path p = Paths.get(f);
		try {
			buf = Files.readAllBytes(p);
		} catch (Exception e) {
			fatal("Unable to access file " + f);
		}
		if (optProcFiles == null) {
			optProcFiles = new HashMap<String, ByteBuffer>();
		}
		// The key is the path exactly as typed. The same path given twice replaces the earlier
		// bytes, while two spellings of one file become two entries. buf is non-null here because
		// fatal never returns.
		optProcFiles.put(f, ByteBuffer.wrap(buf));
	}

	/**
	 * Add a procedure input table to the procedure input table arraylist
	 */
	private static void addProcInputTable(String tbl) throws Exception {
		if (optProcInputTableNames == null) {
			optProcInputTableNames = new ArrayList<String>();
		}
		optProcInputTableNames.add(tbl);
	}

	/** 
	 * Add an input column for the procedure, two parts separated by '.'
	 * table.column expected
	 */
	private static void addProcInputColumn(String s) throws Exception {
		// Exactly one dot is allowed, so "t.c" is accepted and "s.t.c" is rejected. split drops
		// trailing empty strings, so "t." has length 1 and is rejected. ".c" passes with an empty
		// table name as the key.
		String [] args = s.split("\\.");
		if (args.length != 2) {
			fatal("Illegal format [" + s + "] for input column, tablename.colname expected (" + args.length + ")");
		}
		if (optProcInputColumnNames == null) {
			optProcInputColumnNames = new HashMap<String, List<String>>();
		}
		// key is table name, 
		List<String> colList = optProcInputColumnNames.get(args[0]);
		if (colList == null){
			colList = new ArrayList<String>();
		}
		colList.add(args[1]);
		// The put is needed when the list was just created; for an existing list it stores the
		// same object again.
		optProcInputColumnNames.put(args[0], colList);
	}

	/**
	 * Add a procedure param (map string key to string value).
	 * key:value expected
	 */
	private static void addProcParam(String s) throws Exception {
		int len = s.length();
		int colonPos = s.indexOf(':');
		// colonPos of -1 means no colon and 0 means an empty key; a colon in the last position
		// means an empty value. indexOf finds the first colon, so "a:b:c" gives key "a" and value
		// "b:c".
		if (colonPos < 1 || colonPos == (len - 1)) {
			fatal("Illegal format [" + s + "] for parameter, key:value expected");
		}
		// Key is the string before the colon, value is the string after it
		if (optProcParams == null) {
			optProcParams = new HashMap<String, String>();
		}
		verbose("Sending argument key " + s.substring(0, colonPos) + " value " + s.substring(colonPos + 1, len));
		// A repeated key replaces the earlier value.
		optProcParams.put(s.substring(0, colonPos), s.substring(colonPos + 1, len));
	}
	/**
	 * Add a procedure option (source, commaList).
	 * source.commaList
	 */
	private static void addProcOption(String s) throws Exception {
		// Splits only on '.', so the comma list stays whole: "use_cached_input.4,5,6" gives key
		// "use_cached_input" and value "4,5,6". A value containing a dot is rejected, and a
		// repeated key replaces the earlier one.
		String [] args = s.split("\\.");
		if (args.length != 2) {
			fatal("Illegal format [" + s + "] for option, cache_input.commaList or use_cached_input.commaList expected (" + args.length + ")");
		}
		if (optProcOptions == null) {
			optProcOptions = new HashMap<String, String>();
		}
		// add options, two parts, "source" result is commaList, anything for now...
		optProcOptions.put(args[0], args[1]);
	}
	/**
	 * Add a procedure output table to the output table arraylist
	 */
	private static void addProcOutputTable(String tbl) throws Exception {
		if (optProcOutputTableNames == null) {
			optProcOutputTableNames = new ArrayList<String>();
		}
		optProcOutputTableNames.add(tbl);
	}

	/**
	 * Process all command line options
	 */
	private static void procOpts(String[] argv) throws Exception {
		optUrl = "";
		optUser = "";
		optPwd = "";
		optHost = "";
		optTable = "";

		for(int i = 0; i < argv.length; i++) {
			// Option names match case-insensitively, but their values keep their case. Each
			// value-taking option advances i past its argument, and the i == argv.length check
			// catches a flag given last with no value.
			switch(argv[i].toLowerCase()) {
				case "-user":
					i++;
					if (i == argv.length) {
						fatal("-user option missing user argument");
					}
					optUser = argv[i];
				break;
				case "-pwd":
				case "-password":
					i++;
					if (i == argv.length) {
						fatal("-pwd option missing password argument");
					}
					optPwd = argv[i];
				break;
				case "-cmd":
				case "-command":
					i++;
					if (i == argv.length) {
						fatal("-cmd option missing argument");
					}
					optCmd = argv[i];
				break;
				case "-procname":
					i++;
					if (i == argv.length) {
						fatal("-procname option missing argument");
					}
					optProcName = argv[i];
				break;
				case "-procrunid":
				case "-runid":
					i++;
					if (i == argv.length) {
						fatal("-procrunid/-runid option missing argument");
					}
					optProcRunId = argv[i];
				break;
				case "-procarg":
					i++;
					if (i == argv.length) {
						fatal("-procarg option missing argument");
					}
					// add the arg 
					addProcArg(argv[i]);
				break;
				case "-procfile":
					i++;
					if (i == argv.length) {
						fatal("-procfile option missing argument");
					}
					addProcFile(argv[i]);
				break;
				case "-procparam":
					i++;
					if (i == argv.length) {
						fatal("-procparam option missing argument");
					}
					addProcParam(argv[i]);
				break;

				case "-procinputtable":
					i++;
					if (i == argv.length) {
						fatal("-procinputtable option missing argument");
					}
					addProcInputTable(argv[i]);
				break;

				case "-procinputcolumn":
					i++;
					if (i == argv.length) {
						fatal("-procinputcolumn option missing argument");
					}
					addProcInputColumn(argv[i]);
				break;

				case "-procoption":
					i++;
					if (i == argv.length) {
						fatal("-procoptions option missing argument");
					}
					addProcOption(argv[i]);
				break;

				case "-procoutputtable":
					i++;
					if (i == argv.length) {
						fatal("-procoutputtable option missing argument");
					}
					addProcOutputTable(argv[i]);
				break;

				case "-proccommand":
				case "-proccmd":
					i++;
					if (i == argv.length) {
						fatal("-proccmd option missing argument");
					}
					optProcCommand = argv[i];
				break;

				case "-procmode":
				case "-procexecutionmode":
					i++;
					if (i == argv.length) {
						fatal("-procmode option missing argument");
					}
					optProcExecMode = argv[i];
				break;

				case "-?":
				case "-help":
				// usage exits with status 1, so -help stops parsing at once.
				usage();
				break;
				case "-h":
				case "-host":
					i++;
					if (i == argv.length) {
						fatal("-h/-host missing argument");
					}
					optHost = argv[i];
				break;
				case "-p":
				case "-port":
					i++;
					if (i == argv.length) {
						fatal("-p/-port missing argument");
					}
					try {
						optPort = Integer.parseInt(argv[i]);
					}
					catch(NumberFormatException e) {
						fatal("Unable to parse -p/-port argument [" + argv[i] + "], integer expected");
					}
					// 0 is the "not set" marker checked below, so an explicit port must be at
					// least 1.
					if (optPort < 1){
						fatal("-p/-port must be a positive non zero integer");
					}
				break;
				case "-wait":
					i++;
					if (i == argv.length) {
						fatal("-wait missing argument");
					}
					try {
						optWaitSecs = Integer.parseInt(argv[i]);
					}
					catch(NumberFormatException e) {
						fatal("Unable to parse -wait argument [" + argv[i] + "], integer expected");
					}
					// Since -wait must be at least 1, 0 keeps its meaning of "do not wait" in
					// executeProc.
					if (optWaitSecs < 1){
						fatal("-wait must be a positive non zero integer");
					}
				break;

				case "-verbose":
					i++;
					if (i == argv.length) {
						fatal("-verbose missing argument (true/false, or 1/0)");
					}
					optVerbose = procOptsTrueFalse(argv[i], "-verbose");
				break;

				case "-version":
					// Exits at once, so options after -version are never processed.
					System.out.println(version);
					System.exit(0);
				break;

				default:
					System.out.println("illegal argument " + argv[i] + " found\n");
					usage();
				break;
			}
		}
		// If no port, check if the KI_PORT environ setting is defined
		if (optPort == 0){
			String optStr = osGetEnv("KI_PORT");
			if (optStr.length() > 0){
				// Should be set to integer
				try{
					optPort = Integer.parseInt(optStr);
				} catch(NumberFormatException e) {
					fatal("Unable to parse KI_PORT [" + optStr + "], integer expected");
				}
			}
			// Fall through to default port
		}

		// Still nothing, use the default
		if (optPort == 0){
			optPort = optDefaultPort;
		}
		// Need to spec a host
		if (optHost.length() < 1){
			optHost = osGetEnv("KI_HOST");
		}
		if (optHost.length() < 1){
			fatal("No -host option and KI_HOST not found in environment");
		}
		// User and password are optional, apply the settings now 
		if (optUser.length() < 1){
			optUser = osGetEnv("KI_USER");
		}
		if (optPwd.length() < 1){
			optPwd = osGetEnv("KI_PWD");
		}
		// form the full url
		if (optUrl.length() < 1){
			optUrl = "http://" + optHost + ":" + optPort;
		}
		if (optVerbose == 1){
			System.out.println("host    [" + optHost + "]");
			System.out.println("port    [" + optPort + "]");
			System.out.println("url     [" + optUrl + "]");
			System.out.println("user    [" + optUser + "]");
			// The password is masked, and an empty one prints as empty brackets.
			System.out.println("pwd     [" + (optPwd.length() > 0 ? "********" : "") + "]");
		}
	}
	/**
	 * Issue a usage message for the user
	 */
	private static void usage() {
		System.out.println("Usage: kiproc [-options] -cmd <cmd>\n\n"
		+ "Connect:\n"
		+ "     -h       <host>\n"
		+ "     -host    <host>         Host to connect to, can als be specified by KI_HOST environment variable\n"
		+ "     -port    <port>         Connection port, can also be specified by KI_PORT env variable, default is 9191\n"
		+ "     -user    <user>         User id to connect with, can also be specified by KI_USER env variable\n"
		+ "     -pwd     <password>     Connection password, can also be specified by KI_PWD env variable\n\n"
		+ "Commands:\n"
		+ "     -cmd     <command>      Run one of the following commands\n\n"
		+ "                             show       Show all defined procedures\n"
		+ "                             create     Create a new procedure\n"
		+ "                             delete     Delete procedure\n"
		+ "                             exec\n"
		+ "                             execute    Execute a procedure\n"
		+ "                             kill       Kill a running procedure.  If no procRunId supplied, kill all running procs.\n"
		+ "                             status     Show status of a procedure.  If no procRunId supplied show all procs.\n\n"
		+ "Options:\n"
		+ "     -procname           <name>             Name of procedure\n"
		+ "     -procrunid          <runId>            Name of procedure run Id\n"
		+ "     -procarg            <arg>              Argument for procedure, may be specified more than once.\n"
		+ "     -procfile           < file>             File to install for procedure, may be specified more than once.\n"
		+ "     -procinputtable     <table>            Input table for procedure, may be specified more than once.\n"
		+ "     -procinputcolumn    <table.col>        Input column for procedure.  Example  -procinputcolumn table.col1  may be used more than once.\n"
		+ "     -procoutputtable    <table>            Output table for procedure, may be specified more than once.\n"
		+ "     -procparam          <key:value>        Parameter for procedure, may be repeated more than once.\n"
		+ "     -proccmd            <command>\n"
		+ "     -proccommand        <command>          Command to execute procedure.\n"
		+ "     -procmode           <mode>\n"
		+ "     -procexecutionmode  <mode>             Execution mode for procedure, distributed (default) or nondistributed\n"
		+ "     -procoption         <key.commaList>    Option for procedure.  Example -procoption use_cached_input.4,5,6\n"
		+ "     -wait               seconds            Wait up to the specified number of seconds for the completion of an executed procedure\n\n"
		+ "     -verbose            <boolFlag>         Verbose outout default is false\n\n"
		+ "boolFlag is one of the following values: 0 no false 1 yes true\n\n"
		);
		System.exit(1);
	}
	/**
	 * Print out a message to the console if verbose mode on.
	 */
	private static void verbose(String s) throws Exception {
		if (optVerbose == 1) {
			System.out.println(s);
		}
	}
	/**
	 * Print out a map with a title string
	 **/

	private static void showMapWithTitle(Map<String, String>map, String title){
		System.out.println(title + "\n");
		int maxLen = 0;
		for (String key: map.keySet()) {
			if (key.length() > maxLen){
				maxLen = key.length();
			}
		}
		// One extra column for the appended colon. For example, keys "ab" and "abcd" give width 5,
		// which fits "abcd:" exactly.
		maxLen += 1;
		String fmt = "%-" + maxLen + "s %s\n";
		for (String key: map.keySet()) {
			System.out.printf(fmt, key + ":", map.get(key));
        }	
	}
	/**
	 * create a new procedure using the option attributes
	 */
	private static void createProc() throws Exception {
		CreateProcRequest req = new CreateProcRequest(
			optProcName, optProcExecMode, optProcFiles, optProcCommand, optProcArgs, optProcOptions);

		CreateProcResponse resp = kiCon.createProc(req);
		// The request is printed after the call, so it appears only when creation succeeded.
		if (optVerbose == 1){
			System.out.println("\n" + req + "\n");
		}
		System.out.println("Procedure " + resp.getProcName() + " created at " + optUrl + "\n");
	}
	/** 
	 * Wait for the completion of the proc ID given, check for an overall status complete or error. 
	 */
	private static ShowProcStatusResponse procDone(String id) throws Exception {
		ShowProcStatusRequest req = new ShowProcStatusRequest(id, null);
		ShowProcStatusResponse resp = null;

		// Loop waiting for result, 100 millisecond polling time
		int i;
		// Polls every 100 ms, so the loop count is ten per second of wait. For example, -wait 5
		// gives 50 polls, about 5 seconds plus the time each status request takes. procOpts
		// rejects -wait below 1, so there are always at least 10 polls.
		int loopMax = optWaitSecs * 10;
		for(i = 0; i < loopMax; i++){
			// Sleeps before the first query, so even an instant run is checked after 100 ms at the
			// earliest.
			Thread.sleep(100);
			resp = kiCon.showProcStatus(req);
			if (optVerbose == 1){
				System.out.println(resp);
			}
			Map<String, String> overallStat = resp.getOverallStatuses();
			if (optVerbose == 1){
				System.out.println(overallStat);
			}
			// The overall status is keyed by run id and may be absent on early polls. A null
			// result just means keep polling.
			String result = overallStat.get(id);
			// Test for completion
			if (result != null && (
				(result.toLowerCase().equals("complete")) ||
				(result.toLowerCase().equals("error")) ||
				(result.toLowerCase().equals("killed")) 
			)){
				break;
			}
		}
		// i reaches loopMax only when no poll saw a final state. In that case the last, still
		// unfinished response is returned and printed anyway.
		if (i == loopMax){
			System.out.println("No complete response from run id " + id + " found after " + optWaitSecs + " seconds.");
		}
		return resp;
	}
	/**
	 * Execute a defined procedure
	 */
	private static void executeProc() throws Exception {
		
		ExecuteProcRequest req = new ExecuteProcRequest(optProcName, 
			optProcParams, optProcBinParams, optProcInputTableNames, optProcInputColumnNames, optProcOutputTableNames, optProcOptions);

		ExecuteProcResponse resp = kiCon.executeProc(req);
		if (optVerbose == 1){
			System.out.println(resp.toString() + "\n");
		}
		System.out.println("Run id " + resp.getRunId() + " created for procedure " + optProcName + " at " + optUrl);

		// Wait for final response if optWaitSecs is specified
		if (optWaitSecs > 0){
			// procDone always does at least one poll here, so statResp is set.
			ShowProcStatusResponse statResp = procDone(resp.getRunId());
			if (statResp != null){
				dumpProcStatus(statResp);
			}
		}
	}

	/**
	 * Delete a defined procedure
	 */
	private static void deleteProc() throws Exception {
		DeleteProcRequest req = new DeleteProcRequest(optProcName, null);
		DeleteProcResponse resp = kiCon.deleteProc(req);
		if (optVerbose == 1) {
			System.out.println("\n" + resp.toString() + "\n");
		}
		System.out.println("Procedure " + resp.getProcName() + " deleted at " + optUrl);
	}
	/** 
	 *  Dump out procedure status map 
	 */
	private static void dumpProcStatus(ShowProcStatusResponse resp) throws Exception {
		if (optVerbose == 1){
			System.out.println(resp);
		}
		Map<String, String> overallStat = resp.getOverallStatuses();
		System.out.println("Statuses:");
		System.out.println(overallStat);

		Map<String, Map<String, Map<String,Long>>> timings = resp.getTimings();
		Map<String, Map<String, Map<String,String>>> results = resp.getResults();

		System.out.println("Timings:");
		// key1 is a run id
		for (String key: timings.keySet()) {
			System.out.println(key);
			Map<String, Map<String,Long>> timings2 = timings.get(key);

			for (String key2: timings2.keySet()){
				System.out.println("  " + key2);
				Map<String,Long> timings3 = timings2.get(key2);

				// key3 is Model run time in ms, etc.
				for (String key3: timings3.keySet()){
					System.out.println("    " + key3 + "=" + timings3.get(key3));
				}
			}
		}

		System.out.println("\nResults:");
		for (String key: results.keySet()){
			System.out.println(key);
			Map<String, Map<String,String>> results2 = results.get(key);
			for (String key2: results2.keySet()){
				System.out.println("  " + key2);
				Map<String,String> results3 =  results2.get(key2);
				for (String key3: results3.keySet()){
					System.out.println("    " + key3 + "=" + results3.get(key3));
				}
			}
		}
	}

	/**
	 * Kill a running procedure
	 */
	private static void killProc() throws Exception {
		// optProcRunId is null when neither -procrunid nor -runid was given.
		KillProcRequest req = new KillProcRequest(optProcRunId, null);
		KillProcResponse resp = kiCon.killProc(req);
		System.out.println(resp);
	}

	/**
	 * Show a running procedure status
	 */
	private static void statusProc() throws Exception {
		// Unlike procDone, this passes the -procoption map as request options.
		ShowProcStatusRequest req = new ShowProcStatusRequest(optProcRunId, optProcOptions);
		ShowProcStatusResponse resp = kiCon.showProcStatus(req);
		dumpProcStatus(resp);
	}

	/**
	 * show procedures defined
	 */
	private static void showProcs() throws Exception {
		Map<String, String> reqOpts = new HashMap<String, String>();
		reqOpts.put("include_files", "true");
		// A null name asks for all procedures. include_files is needed for getFiles to carry the
		// file names listed below.
		ShowProcRequest req = new ShowProcRequest(null, reqOpts);
		ShowProcResponse resp = kiCon.showProc(req);
		if (optVerbose == 1){
			System.out.println(resp.toString() + "\n");
		}

		List<String> nameList = resp.getProcNames();
		if (nameList.size() == 0) {
			System.out.println("No procedures exist for " + optUrl);
		} else {
			// These lists run parallel to nameList, so index i refers to the same procedure in
			// each.
			List<String> execModeList = resp.getExecutionModes();
			List<String> cmdList = resp.getCommands();
			List<List<String> > args = resp.getArgs();
			List<Map<String, ByteBuffer> > files = resp.getFiles();

			System.out.println("Procedures of " + optUrl + "\n");

			System.out.printf("%-40s %-20s %s\n", "Procedure Name", "Execution Mode", "Command");
			for(int i = 0; i < nameList.size(); i++) {
				// A blank line separates procedures, but none goes before the first.
				if (i > 0){
					System.out.println("");
				}
				System.out.printf("%-40s %-20s %s\n", nameList.get(i), execModeList.get(i), cmdList.get(i));
				// print out files, order not preserved, map is unsorted...
				System.out.println("  Files:");
				for(String key: files.get(i).keySet()) {
					System.out.println("    " + key);
				}
				// Print out args
				for(int j = 0; j < args.get(i).size(); j++) {
					// The "Args:" header prints only when the procedure has at least one argument.
					if (j == 0){
						System.out.println("  Args:");
					}
					System.out.println("    " + args.get(i).get(j));
				}
			}
		}
	}

	/**
	 * Connect to talrotix
	 */
	private static void init() throws Exception {
		// Credentials are sent only when a user is set, so a password given without a user is not
		// used.
		if (optUser.length() > 0) {
			GPUdbBase.Options opts = new GPUdbBase.Options();
			opts.setUsername(optUser);
			opts.setPassword(optPwd);
			kiCon = new GPUdb(optUrl, opts);
		} else {
			kiCon = new GPUdb(optUrl);
		}
		verbose("Command: " + optCmd);
		try {
			// The command is matched case-insensitively, and "procs" is an alias for "show".
			switch(optCmd.toLowerCase()) {
				case "show":
				case "procs":
					showProcs();
				break;

				case "create":
					createProc();
				break;

				case "delete":
					deleteProc();
				break;

				case "exec":
				case "execute":
					executeProc();
				break;

				case "kill":
					killProc();
				break;

				case "status":
					statusProc();
				break;

				default:
				fatal("Illegal command argument " + optCmd);
			}
		} catch (GPUdbBase.SubmitException e){
			fatal(e.getMessage());
		}
	}

	/**
	 * Start-up of the utility...
	 */
	public static void main(String[] argv) {
		try {
			procOpts(argv);
			init();
		} catch (Exception e) {
			// Anything caught here is printed, then kiproc exits with status 1. getMessage may
			// print "null".
			System.out.println(e.getMessage());
			e.printStackTrace();
			System.exit(1);
		}
	}
}
