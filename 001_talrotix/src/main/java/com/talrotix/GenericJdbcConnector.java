/*
 * Runs one step of a data transfer between a remote database, reached through a user-supplied JDBC
 * driver, and GPUdb tables. main reads the request info and parameters from ProcData, opens GPUdb
 * connections, resolves the worker list, optionally opens a bulk inserter on the load-history
 * stats table, and then dispatches on the action. Import and export run on every rank and tom,
 * while the other actions run only on the instance picked by random_rank at tom 0. Every remote
 * action goes through createJdbcConnection, which first rewrites the parameters in place via
 * updateRequestParams and records downloaded directories in filesToClear for a later clearFiles.
 * createType maps JDBC metadata to a GPUdb Type, and updateMetadataResult picks a split column
 * with bounds, writing both into the ProcData results.
 */
package com.talrotix;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.gpudb.BulkInserter;
import com.gpudb.GPUdb;
import com.gpudb.GPUdbBase;
import com.gpudb.GPUdbException;
import com.gpudb.GPUdbLogger;
import com.gpudb.GenericRecord;
import com.gpudb.Type;
import com.gpudb.WorkerList;
import com.gpudb.filesystem.GPUdbFileHandler;
import com.gpudb.protocol.CreateTypeRequest;
import com.gpudb.protocol.CreateTypeResponse;
import com.gpudb.protocol.ShowSystemPropertiesResponse;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Array;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.RoundingMode;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.ByteBuffer;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Blob;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.CompletionService;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorCompletionService;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicLong;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.regex.Pattern;

import org.apache.commons.io.FileUtils;
import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.core.LoggerContext;
import org.apache.logging.log4j.core.config.Configuration;
import org.apache.logging.log4j.core.config.LoggerConfig;
import org.apache.logging.log4j.core.util.Integers;

public class GenericJdbcConnector
{
    // ============================================================================

    public enum JDBC_ACTION { EXECUTE_INIT_STATEMENT,
                              EXPORT_DATA,
                              GET_METADATA,
                              IMPORT_DATA,
                              INFER_TYPE,
                              REMOTE_CATALOG,
                              VALIDATE_CONNECTION,
                              VALIDATE_STATEMENT
                            }

    // Constants for specific jdbc parameters
    private static final String OEM_KEY = "OEMKey=";
    /**
     * Appended after OEM_KEY to the JDBC URL by updateRequestParams, only for derived driver class
     * names with the prefix checked there and only when the URL does not already contain OEM_KEY.
     */
    private static final String TALROTIX_KEY = "OEM_KEY_PLACEHOLDER";
	private static final String JDBC_URL = "jdbc_url";
    /**
     * Sentinel value of jdbc_driver_jar_path, compared case-insensitively, that selects the
     * bundled driver jar from the fixed connectors directory and a fixed driver class name instead
     * of a user jar.
     */
    private static final String TALROTIX_JDBC_JAR = "talrotix_jdbc_jar";
    /**
     * Marks a file held in KIFS; the prefix is cut off before the download and is searched
     * case-insensitively inside the JDBC URL to find embedded file references.
     */
    private static final String KIFS_PREFIX = "kifs://";
    /**
     * Load-history table written by collectStats; main opens it over a second GPUdb connection
     * built from the system_user_name and system_user_password parameters, and only for import and
     * export.
     */
    private static final String STATS_METADATA_TABLE = "ki_catalog.ki_load_history";
    /**
     * Task threads are daemons, so a task still stuck in a driver call after shutdownNow cannot
     * keep the JVM from exiting once main returns.
     */
    private static final ThreadFactory DAEMON_THREAD_FACTORY = (runnable) -> {
        Thread thread = Executors.defaultThreadFactory().newThread(runnable);
        thread.setDaemon( true );
        return thread;
    };

    /**
     * Prefix of the result keys table_0, table_1 and so on, which the catalog actions use to
     * return one entry per key.
     */
    private static final String TABLE_KEY = "table_";

    interface IDownloadFunc {
        String run(String kifsPath) throws Exception;
    }

    private static final Logger logger = LogManager.getLogger(GenericJdbcConnector.class);
    // ISO-format date and timestamp patterns used to validate min/max filter column bounds
    private static final Pattern ISO_DATE_PATTERN = Pattern.compile("^\\d{4}-\\d{2}-\\d{2}$");
    /**
     * Accepts a space or 'T' between date and time and optional fractional seconds, in the form
     * yyyy-mm-dd hh:mm:ss.fff; a zone suffix or offset makes the match fail.
     */
    private static final Pattern ISO_TIMESTAMP_PATTERN = Pattern.compile("^\\d{4}-\\d{2}-\\d{2}[ T]\\d{2}:\\d{2}:\\d{2}(\\.\\d+)?$");
    // Largest unsigned 64-bit value; anything above overflows every signed/unsigned 64-bit range.
    private static final BigInteger UNSIGNED_LONG_MAX = new BigInteger("18446744073709551615");
    // Values wider than a signed long (more than 19 digits) do not fit into a signed remote long.
    private static final int SIGNED_LONG_PRECISION = 19;

    /**
     * Main method that handles all the different actions, a single parameter
     * 'action' is received from the server through which it is determined what action needs to
     * be performed.
	 *
	 * Actions that can be handled by this Proc class:
	 * infer_type         - type creation and returning modified metadata ex: min/max of filter column
	 * import_data        - Extracting the data from remote DB and inserts into target table.
	 * get_metadata       - Return the metadata of the remote query
	 **/
    public static void main( String[] args ) {
        logger.debug("Entering Main...");
		ProcData procData = ProcData.get();

		// Mutable copies are taken because updateRequestParams and the actions put rewritten
		// values (jar path, class name, JDBC URL) into the parameter map.
		final Map<String, String> requestInfo = new HashMap<>( procData.getRequestInfo() );
		final Map<String, String> requestParams = new HashMap<>( procData.getParams() );

        // rank_number and tom_number identify this instance; the once-only actions run where
        // rank_number equals random_rank and tom_number is 0. A missing key makes parseInt throw
        // NumberFormatException before the try block, so no stats row is written.
        int rankNumber = Integer.parseInt(requestInfo.get("rank_number"));
		int tom_number = Integer.parseInt(requestInfo.get("tom_number"));

		String action = requestParams.get("action");

        // A null action throws NullPointerException and an unknown one IllegalArgumentException;
        // both happen outside the try block, so neither reaches the stats table.
        JDBC_ACTION action_value = JDBC_ACTION.valueOf(action.toUpperCase(Locale.ROOT));

        int randomRank = Integer.parseInt(requestParams.get("random_rank"));

        // When log_level is absent it defaults to 20000; only 10000 (DEBUG) and 0 (TRACE) change
        // the levels below, and any other value keeps the configured level.
        int fe_log_level = requestParams.get( "log_level" ) == null ? 20000 :Integers.parseInt(requestParams.get( "log_level" ));

        Type statsRecordType = null;

        BulkInserter<GenericRecord> statsInserter = null;

        String exceptionMessage = null;
        // Start of the whole request; it is used only for the failure row written in the finally
        // block.
        long startTimestamp = System.currentTimeMillis();

        try {
            // Set the log level for the logger based on param received from java api.
            if (fe_log_level == 10000 || fe_log_level == 0) {
                // Changes the root LoggerConfig (name "") of the current log4j context;
                // updateLoggers is what makes already created loggers pick up the new level.
                LoggerContext ctx = (LoggerContext) LogManager.getContext(false);
                Configuration config = ctx.getConfiguration();
                LoggerConfig loggerConfig = config.getLoggerConfig("");
                loggerConfig.setLevel((fe_log_level == 10000) ? Level.DEBUG : Level.TRACE);
                ctx.updateLoggers(); // This causes all Loggers to refetch information from their LoggerConfig.

                // Only at TRACE (value 0) is the GPUdb client library's own logging raised as
                // well.
                if (fe_log_level != 10000) {
                    GPUdbLogger.setLoggingLevel(Level.TRACE.toString());
                }
                logger.debug("set log level");
            }

            // Auto discovery is disabled for this connection; it is first used to look up the
            // worker URLs.
            GPUdb dataConnection = createGpudbConnection(requestInfo, true);

            // getWorkerList returns null when no worker URLs can be built or anything fails; in
            // that case the connection is rebuilt with auto discovery on and the WorkerList is
            // taken from the server through it.
            WorkerList workerList = getWorkerList(dataConnection, requestParams);

            if( workerList == null)
            {
                dataConnection = createGpudbConnection(requestInfo, false);  // enable autodiscovery
                workerList = new WorkerList(dataConnection);
            }

            // Only import and export write load-history rows, so only they open the stats
            // inserter; the head URL comes from requestInfo and the credentials from the
            // system_user_* parameters.
            if (action_value == JDBC_ACTION.IMPORT_DATA || action_value == JDBC_ACTION.EXPORT_DATA) {
                Map<String, String> internalConnectionParams = new HashMap<> ();
                internalConnectionParams.put("head_url", requestInfo.get("head_url"));
                internalConnectionParams.put("username", requestParams.get("system_user_name"));
                internalConnectionParams.put("password", requestParams.get("system_user_password"));

                GPUdb systemGpudbConn = createGpudbConnection (internalConnectionParams, true);

                try {
                    // Any exception here is logged and swallowed, and statsInserter then stays
                    // null, which turns collectStats into a no-op, so the transfer itself still
                    // runs. The inserter uses batch size 1024 and the same worker list as the data
                    // inserter.
                    statsRecordType = Type.fromTable(systemGpudbConn, STATS_METADATA_TABLE);
                    statsInserter = new BulkInserter<>(systemGpudbConn,
                                                       STATS_METADATA_TABLE,
                                                       statsRecordType,
                                                       1024,
                                                       new HashMap<>(),
                                                       workerList);
                } catch (Exception e) {
                    logger.warn("Stats table " + STATS_METADATA_TABLE + " will not be updated due to error: " + e.getMessage());
                }
            }

            logger.debug("Received action: " + action_value + " random rank: " + randomRank + " rank number: " + rankNumber);

            // Apart from IMPORT_DATA and EXPORT_DATA, non-elected instances skip their action and
            // go straight to procData.complete() with empty results.
            switch (action_value)
            {
                case INFER_TYPE:
                    if (rankNumber == randomRank && tom_number == 0) {
                        inferType(dataConnection, requestParams);
                    }
                    break;
                case GET_METADATA:
                    if (rankNumber == randomRank && tom_number == 0) {
                        inferMetadata(dataConnection, requestParams);
                    }
                    break;
                case IMPORT_DATA:
                    // Runs on every rank and tom; each instance selects only the queries keyed by
                    // its own rank and tom number.
                    importData(rankNumber, tom_number, dataConnection, statsRecordType, statsInserter, workerList, requestParams);
                    break;
                case EXECUTE_INIT_STATEMENT:
                    if (rankNumber == randomRank && tom_number == 0) {
                        executeInitStatement(dataConnection, requestParams);
                    }
                    break;
                case EXPORT_DATA:
                    exportData(rankNumber, tom_number, dataConnection, statsRecordType, statsInserter, requestParams);
                    break;
                case REMOTE_CATALOG:
                    if (rankNumber == randomRank && tom_number == 0) {
                        remoteCatalog(dataConnection, requestParams);
                    }
                    break;
                case VALIDATE_CONNECTION:
                    if (rankNumber == randomRank && tom_number == 0) {
                        validateConnection (rankNumber, tom_number, dataConnection, requestParams);
                    }
                    break;
                case VALIDATE_STATEMENT:
                    if (rankNumber == randomRank && tom_number == 0) {
                        validateStatement (dataConnection, requestParams);
                    }
                    break;
                default:
                    logger.error("Unhandled action: " + action + " encountered");
                    break;
            }
            // Skipped when the action throws; the failure is then reported through
            // exceptionMessage and the stats row in finally.
            procData.complete();
		} catch (Exception exception) {
            // The stack trace is printed to stderr only when INFO logging is disabled; at INFO or
            // finer only the message is kept.
            if (!logger.isInfoEnabled()) {
                exception.printStackTrace();
            }
            // Capture message-less failures too, so the final block reports an actual error
            // instead of a null row.
            exceptionMessage = errorMessageOf(exception);
        } finally {
            try {
                // The failure row uses thread id -1, an empty query and zero counts, and is
                // written only when an action threw and the stats inserter opened; successful runs
                // rely on the rows written inside importData and exportData.
                if (statsInserter != null && exceptionMessage != null) {
                    logger.trace("Printing exception message when adding stats record");
                    long endTimestamp = System.currentTimeMillis();
                    collectStats( statsRecordType,
                                  action_value == JDBC_ACTION.EXPORT_DATA,
                                  rankNumber,
                                  tom_number,
                                  -1,
                                  "",
                                  0,
                                  0,
                                  0,
                                  exceptionMessage,
                                  0,
                                  startTimestamp,
                                  endTimestamp,
                                  statsInserter,
                                  requestParams );
                }
            } catch (Exception e) {
                logger.error("Got error while collecting stats final block: " + e.getMessage());
            }

            try {
                // Closed in its own try, so an error while writing the failure row above cannot
                // prevent the close.
                if (statsInserter != null) {
                    statsInserter.close();
                }
            } catch (Exception e) {
                logger.error("Got error while closing the stats inserter: " + e.getMessage());
            }
        }
        logger.info("Exiting JDBC UDF");
    }

    /**
     * Builds a GPUdb client from the head_url, username and password keys of the given map, with
     * snappy compression off and HA sync mode NONE. main passes true first and false only as a
     * fallback when no worker list could be built.
     */
    public static GPUdb createGpudbConnection (Map<String, String> requestInfo,
                                               boolean disableAutoDiscovery) throws GPUdbException
    {
        String url = requestInfo.get( "head_url" );
        String userName = requestInfo.get( "username" );
        String password = requestInfo.get( "password" );

        GPUdbBase.Options options = new GPUdbBase.Options();
        options.setUsername( userName );
        options.setPassword( password );
        options.setUseSnappy(false);

		if (disableAutoDiscovery) {
			options.setDisableAutoDiscovery(true);
		}

        final GPUdb dataConnection = new GPUdb(url, options);
        dataConnection.setHASyncMode(GPUdbBase.HASynchronicityMode.NONE);

        return dataConnection;
    }

    // Takes care of the following:
    // * If jdbc drivers jars are given as kifs urls, downloads them to the current env, and modifies the request param values accordingly
    // * Based on the jar class instance derives the driver class name
    // * Locates instances of special tokens (if any) and replaces them with the corresponding value
    // ** Downloads any file references from KIFS and replaces the path with the resolved path
    public static void updateRequestParams( GPUdb gpudbConn,
                                            Map<String, String> requestParams,
                                            List<String> filesToClear) throws Exception {
        // jdbc_driver_jar_path and jdbc_url are required: the jar path is compared with
        // equalsIgnoreCase and the URL is lower-cased below, so a null value for either throws
        // NullPointerException.
        String jarPath = requestParams.get("jdbc_driver_jar_path");
        String className = requestParams.get("jdbc_driver_class_name");
        String jdbc_url = requestParams.get(JDBC_URL);

        // An empty value means the parameter is left unchanged; only non-empty values are written
        // back at the end.
        String modifiedJarPath = "";
        String modifiedClassName = "";

        GPUdbFileHandler gfh = new GPUdbFileHandler(gpudbConn);

        String tempDir = requestParams.get( "temp_directory" );

		// We need to create a directory per session so that drivers will not override other driver files used
	    tempDir = tempDir + "/" + UUID.randomUUID();
	    // Size of filesToClear on entry. The download callback compares against it, so the
	    // per-call directory is created and recorded for cleanup only on the first download and
	    // added exactly once.
	    int initial_files_to_clear_count = filesToClear.size();

	    // Made absolute and normalized, so the paths handed to the class loader and placed into
	    // the URL do not depend on the working directory.
	    Path dirPath = Paths.get(tempDir);
		if (dirPath.isAbsolute() == false) {
			dirPath = dirPath.toAbsolutePath();
		}
		String final_temp_dir = dirPath.normalize().toString();

		IDownloadFunc download = (kifsFile) -> {
			if (initial_files_to_clear_count == filesToClear.size() ) {
				logger.debug("Creating temp directory: " + final_temp_dir);
				File dir = new File(final_temp_dir);
				dir.mkdir();
				filesToClear.add(final_temp_dir);
			}
			String modifiedPath = kifsFile.substring(KIFS_PREFIX.length());
			logger.debug("Downloading: " + modifiedPath);
			gfh.download(modifiedPath, final_temp_dir);
			Path file_name = Paths.get(modifiedPath).getFileName();
			return final_temp_dir + "/" + file_name;
		};

        // Bundled driver: the jar is the first file in the connectors directory that matches the
        // glob, in DirectoryStream order, which is unspecified when several versions exist; the
        // class name is fixed.
        if (jarPath.equalsIgnoreCase(TALROTIX_JDBC_JAR)) {
            File f = new File(GenericJdbcConnector.class.getProtectionDomain().getCodeSource().getLocation().toURI());
            String thisPath = f.getPath();

			Path jar_dir = Paths.get("/opt/gpudb/connectors/jdbc/").normalize();
            logger.debug("Normalized dir: " + jar_dir);

            // If nothing matches, modifiedJarPath stays empty, so jdbc_driver_jar_path is not
            // rewritten.
            try (DirectoryStream<Path> dir_stream = Files.newDirectoryStream(jar_dir, "talrotix-jdbc-*-jar-with-dependencies.jar")) {
                for (Path path : dir_stream) {
                    modifiedJarPath = path.toAbsolutePath().toString();
                    break;
                }
            }
            logger.debug("Jar path: " + modifiedJarPath);

            modifiedClassName = "com.talrotix.jdbc.Driver";
        }
		else if (jarPath.startsWith(KIFS_PREFIX)) {
			modifiedJarPath = download.run(jarPath);
            if ( (className == null ) || ( className.isEmpty()) ) {
                modifiedClassName = getClassName(modifiedJarPath);
            }

            // Checking for the OEM key param and add it if the jar matches non free connectors
            if (modifiedClassName.startsWith("cdata.jdbc.")
                && !jdbc_url.contains(OEM_KEY)) {
                // Reached only when the class name was derived here, because modifiedClassName
                // stays empty if the caller supplied one. A ';' separator is added unless the URL
                // ends in ':' or ';', so 'jdbc:x:' gets the key directly while 'jdbc:x:a=1' first
                // gets ';'.
                logger.trace("Adding OEM Key");
                if (!jdbc_url.endsWith(":") && !jdbc_url.endsWith(";")) {
                    jdbc_url = jdbc_url + ";";
                }
                jdbc_url = jdbc_url + OEM_KEY + TALROTIX_KEY;
            }
        }

        int location = jdbc_url.toLowerCase().indexOf( KIFS_PREFIX );

        while (location >= 0)
        {
            // An occurrence counts as a file reference only at the start of the URL or right after
            // '=', a double quote or a single quote; the char value 0 stands for the start of the
            // string.
            char prev_char = (location == 0) ? 0 : jdbc_url.charAt(location - 1);

            if( prev_char == 0 || prev_char == '=' || prev_char == '"' || prev_char == '\'' )
            {
                int end_index = -1;

                // A quoted reference ends at the next matching quote; if there is none, end_index
                // stays -1 and the unquoted rules below apply.
                if( prev_char == '"' || prev_char == '\'')
                {
                    end_index = jdbc_url.indexOf( prev_char, location );
                }

                if (end_index < 0)
                {
                    // Find the end of the filename before replacing it
                    end_index = jdbc_url.indexOf( ';', location );
                    int end_index2 = jdbc_url.indexOf( '&', location );

                    if (end_index2 >= 0 && ( end_index < 0 || end_index2 < end_index ) )
                    {
                        end_index = end_index2;
                    }

                    if (end_index < 0)
                    {
                        end_index = jdbc_url.length();
                    }
                }

                // The reference, not including a closing quote, is replaced by the local path, and
                // the search resumes at the same location, where the inserted absolute path
                // starts.
                String kifs_file = jdbc_url.substring( location, end_index );
    			String new_file_path = download.run(kifs_file);
                jdbc_url = jdbc_url.substring(0, location) + new_file_path + jdbc_url.substring( end_index );
            }
            else
            {
                // Not a file reference; continue searching after this occurrence
                location++;
            }

            // The else branch has moved location one past a rejected match, so every pass either
            // replaces a reference or moves forward, and the loop ends.
            location = jdbc_url.toLowerCase().indexOf( KIFS_PREFIX, location );
        }

        // The URL is always written back, since it may have gained local paths or the OEM key even
        // when the jar and class are unchanged.
        if (!modifiedJarPath.isEmpty()) {
            requestParams.put("jdbc_driver_jar_path", modifiedJarPath);
        }

        if (!modifiedClassName.isEmpty()) {
            requestParams.put("jdbc_driver_class_name", modifiedClassName);
        }

        requestParams.put(JDBC_URL, jdbc_url);
    }

    // Derive the type of the rows the remote query will produce, for use by the bulk inserter.
    // If the remote schema happens match the target table completely, return the type of the
    // target table.
    // If the remote schema has fewer columns, return a trimmed version of the target table's
    // type.
    // If the remote has more columns than the target table, fail.
    // This has a bonus that if the query is malformed/has a typo in it, we will detect quickly
    // and give a good error message.
    private static Type deriveInsertType(
        GPUdb gpudbConn,
        Map<String, String> requestParams,
        String query,
        Type insertType,
        List<String> filesToClear) {
        // Opens a separate JDBC connection only to read the prepared statement's metadata; the
        // connection is closed in finally, and downloaded files stay in filesToClear for the
        // caller to remove.
        Connection conn = null;

        try {
            conn = createJdbcConnection(gpudbConn, requestParams, filesToClear);
            int srcCount;

            // When the driver returns no metadata for the unexecuted statement, the target type is
            // returned unchanged and no column-count check happens.
            try (PreparedStatement ps = conn.prepareStatement(query)) {
                ResultSetMetaData md = ps.getMetaData();

                if (md == null) {
                    return insertType;
                }

                srcCount = md.getColumnCount();
            }

            // Columns are matched by position only, and names are never compared: a remote query
            // with 3 columns against a 5-column target keeps the first 3 target columns in table
            // order, while 6 remote columns throw.
            if (srcCount > insertType.getColumnCount()) {
                throw new RuntimeException(
                    "Remote query returns " + srcCount + " columns but target table has " +
                    insertType.getColumnCount()
                );
            }

            if (srcCount == insertType.getColumnCount()) {
                return insertType;
            }

            // Remote schema has fewer columns; only insert those columns
            return new Type("", new ArrayList<>(insertType.getColumns().subList(0, srcCount)));
        }
        catch (Exception e) {
            // Every failure, including the column-count one, is rewrapped with this prefix;
            // importData catches it as a RuntimeException to clear files and rethrow.
            throw new RuntimeException("Could not derive insert type based on remote query result metadata: " + e.getMessage(), e);
        }
        finally {
            if (conn != null) {
                try {
                    conn.close();
                }
                catch (Exception e) {
                }
            }
        }
    }

    // Create a jdbc connection and return it
	public static Connection createJdbcConnection(GPUdb gpudbConn,
                                                  Map<String, String> requestParams,
                                                  List<String> filesToClear) throws Exception
	{
        // Credentials are read before updateRequestParams; the jar path, class name and URL are
        // read after it, so they reflect downloads, the bundled-driver choice and the OEM key.
        String jdbc_user = requestParams.get("jdbc_user");
        String jdbc_password = requestParams.get("jdbc_password");

		List<URL> urls = new ArrayList<>();

        updateRequestParams (gpudbConn, requestParams, filesToClear);

		String jarPath = requestParams.get("jdbc_driver_jar_path");
		String className = requestParams.get("jdbc_driver_class_name");
		String jdbc_url = requestParams.get(JDBC_URL);

		// A path ending in '/' names a directory, and every *.jar directly inside it joins the
		// class loader; a file path, or a directory holding no jars, becomes a single file: URL
		// built from the path.
		if (jarPath.endsWith("/")) {
            try (DirectoryStream<Path> directoryStream =  Files.newDirectoryStream(Paths.get(jarPath), "*.jar")) {
                for (Path path : directoryStream) {
                    urls.add(path.toUri().toURL());
                    logger.trace("uri path: " + path.toUri().toURL());
                }
            }
		}

		if(urls.isEmpty()) {
			URL u = new URL("file:" + jarPath);
			urls.add(u);
		}
		// Each connection gets a fresh URLClassLoader; Class.forName with initialize=true runs the
		// driver's static initialisation through that loader before the no-argument instance is
		// created.
		URLClassLoader ucl = new URLClassLoader(urls.toArray(new URL[urls.size()]));
		Driver d = (Driver) Class.forName(className, true, ucl).newInstance();

		// DriverShim is needed because java.sql.DriverManager will
		// refuse to use a driver not loaded by the system ClassLoader
		DriverShim shim = new DriverShim(d);
		// The shim is registered only for the getConnection call, and finally deregisters it even
		// when connecting throws, so repeated calls do not pile drivers up in DriverManager.
		DriverManager.registerDriver(shim);

		Connection conn;
		try {
			conn = DriverManager.getConnection(jdbc_url, jdbc_user, jdbc_password);
		} finally {
			DriverManager.deregisterDriver(shim);
		}

		// Check connectivity with the given credentials
		if(!conn.isValid(1)) {
			// isValid waits at most 1 second; an invalid connection is closed before the
			// exception, so callers never receive it.
			conn.close();
			throw new RuntimeException("Connection not successful with user specified credentials");
		}

        // Run any init statements received along with the request
        String initStatement = requestParams.get("jdbc_session_init_statement");
		// jdbc_session_init_statement runs on every connection opened here, including short-lived
		// ones such as the type derivation in importData; on failure the connection is closed and
		// the original exception rethrown.
		if (initStatement != null && !initStatement.isEmpty()) {
            try (Statement stmt = conn.createStatement()) {
                logger.info("Running init sql: " + initStatement);
                stmt.execute(initStatement);
            } catch (Exception e) {
                conn.close();
                throw e;
            }
        }

    	return conn;
    }

    // Column jdbc types we can propose as a table partition column: integral, floating point,
    // decimal/numeric, and the date/timestamp family.
    // Date/timestamp bounds are validated against an ISO pattern before being used (the
    // date/timestamp min/max branch rejects anything that isn't ISO-format).
	private static boolean isFilterCandidate(int columnType) {
		// TIME, BIT, BOOLEAN and all text and binary types are excluded, so getFilterColumn never
		// splits on them.
		return columnType == Types.INTEGER
		    || columnType == Types.BIGINT
		    || columnType == Types.SMALLINT
		    || columnType == Types.TINYINT
		    || columnType == Types.REAL
		    || columnType == Types.DOUBLE
		    || columnType == Types.FLOAT
		    || columnType == Types.DECIMAL
		    || columnType == Types.NUMERIC
		    || columnType == Types.DATE
		    || columnType == Types.TIMESTAMP;
	}

    // Pick a numeric or date/timestamp column to split the remote query on; -1 if there is none
	public static int getFilterColumn(ResultSetMetaData metaData, String filterColumnName) throws SQLException {
	    // Indexes are 1-based, as in ResultSetMetaData, and -1 means no column.
	    int count = metaData.getColumnCount();
	    List<Integer> nonNullableNumericIndices = new ArrayList<>();
        List<Integer> nullableNumericIndices = new ArrayList<>();

        // A named column is looked up first by exact name and then case-insensitively, and the
        // earliest column wins each pass. A name that is not found, or that names an unsuitable
        // type, falls through to the automatic choice, so the caller may get a different column.
        if ( (filterColumnName != null) && (!filterColumnName.isEmpty()) ) {
            int match = -1;
            for (int i = 1; (i <= count) && (match == -1); i++) {
	            if (metaData.getColumnName(i).equals(filterColumnName)) {
                    match = i;
                }
            }
            for (int i = 1; (i <= count) && (match == -1); i++) {
                if (metaData.getColumnName(i).equalsIgnoreCase(filterColumnName)) {
                    match = i;
                }
            }

            if(match == -1) {
                logger.warn("Filter column " + filterColumnName + " not found in the query result, picking another column");
            }
            else if (isFilterCandidate(metaData.getColumnType(match))) {
                return match;
            }
            else {
                logger.warn("Filter column " + filterColumnName + " of type " + metaData.getColumnTypeName(match) + " can't be used to split the query, picking another column");
            }
        }

        // Find a suitable filter column.  We try the following possibilities, in this order:
        //
        //   1) An auto-increment column that is a filter candidate is best.
        //   2) A NOT NULL column that is a filter candidate is the next best.
        //   3) A NULL column that is a filter candidate is good too.
        //   4) Any other column type is not considered.
	    for (int i = 1; i <= count; i++) {

	        boolean candidateForFilter = isFilterCandidate( metaData.getColumnType( i ) );

            logger.debug("columnType: " + metaData.getColumnType(i));

            // The first auto-increment candidate is returned at once, even if an earlier column
            // was a NOT NULL candidate.
            if (metaData.isAutoIncrement(i) && candidateForFilter) {
	            logger.debug("Found auto increment column");
	            return i;
            }
            else if (candidateForFilter) {
                // columnNullableUnknown counts as nullable, so only columns the driver positively
                // reports as NOT NULL enter the preferred list.
                if (metaData.isNullable(i) != ResultSetMetaData.columnNoNulls) {
                    nullableNumericIndices.add(i);
                }
                else {
                    nonNullableNumericIndices.add(i);
                }
            }
        }

	    // For columns (name VARCHAR, a INT nullable, b BIGINT NOT NULL) with no auto-increment,
	    // the result is 3: b beats a because it is NOT NULL, even though it comes later.
	    if(!nonNullableNumericIndices.isEmpty()) {
	        return nonNullableNumericIndices.get(0);
        }
        else if(!nullableNumericIndices.isEmpty()) {
	        return nullableNumericIndices.get(0);
        }
	    else {
	        return -1;
        }
	}

	/**
	 * Accepts anything Double.parseDouble does, including surrounding whitespace, 'NaN',
	 * 'Infinity' and hex floats; null gives false instead of throwing.
	 */
	public static boolean isNumeric(String strNum) {
	    if (strNum == null) {
	        return false;
	    }

	    try {
	        Double.parseDouble(strNum);
	    } catch (NumberFormatException nfe) {
	        return false;
	    }

	    return true;
	}

	// Given bounds(min and max) for the filter column, validate the total number of rows with original record count
	// Ignoring one edge case where filter column doesn't have unique rows
	public static boolean validateRowCountWithFilter(Connection connection,
                                                     String query,
                                                     String filterColumnName,
                                                     String min,
                                                     String max,
                                                     String recordCnt,
                                                     int columnType) throws Exception {
		// Wraps the query as derived table dt and counts the rows between the bounds inclusive,
		// using date'...' or timestamp'...' literals. The count's text must equal recordCnt
		// ignoring case, and an empty result set gives false.
		String countQuery = "SELECT COUNT(*) from ( "+query+" )dt WHERE ";
		if (columnType == Types.DATE) {
			countQuery += filterColumnName+" >= date'"+min+"' and "+filterColumnName+" <= date'"+max+"'";
		} else if (columnType == Types.TIMESTAMP) {
			countQuery += filterColumnName+" >= timestamp'"+min+"' and "+filterColumnName+" <= timestamp'"+max+"'";
		}
		PreparedStatement stmt = connection.prepareStatement(countQuery);
        ResultSet resultSet = stmt.executeQuery();
        if (!resultSet.next()) {
            return false;
        }
		return resultSet.getObject(1).toString().equalsIgnoreCase(recordCnt);
	}

    /**
     * A null-safe, case-insensitive test on the driver's type name, since java.sql.Types has no
     * code for geometry.
     */
    private static boolean isGeometryTypeName( String typeName ) {
        return ( typeName != null ) && typeName.equalsIgnoreCase( "geometry" );
    }

    // Vector column: JDBC has no vector class, so it is detected by its DB type name and
    // loaded as binary.
    private static boolean isVectorTypeName( String typeName ) {
        return ( typeName != null ) && typeName.equalsIgnoreCase( "vector" );
    }

    // Talrotix array element type name for a jdbc element type, "" if unmappable.
    // Bit and small integral types map to "int": Talrotix arrays have no int8/int16.
    private static String arrayElementTypeName(int baseType) {
        // createType tries this first with the reported base type; "" makes the caller fall back
        // to the runtime-class overload, and "long" may later be upgraded to "ulong".
        switch (baseType) {
            case Types.BOOLEAN:
                return "boolean";
            case Types.BIT:
            case Types.TINYINT:
            case Types.SMALLINT:
            case Types.INTEGER:
                return "int";
            case Types.BIGINT:
                return "long";
            case Types.REAL:
            case Types.FLOAT:
                return "float";
            case Types.DOUBLE:
                return "double";
            case Types.CHAR:
            case Types.VARCHAR:
            case Types.NCHAR:
            case Types.NVARCHAR:
            case Types.LONGVARCHAR:
            case Types.LONGNVARCHAR:
                return "string";
            case Types.DATE:
                return "date";
            case Types.TIME:
                return "time";
            case Types.TIMESTAMP:
                return "timestamp";
            case Types.BINARY:
            case Types.VARBINARY:
            case Types.LONGVARBINARY:
            case Types.BLOB:
                return "bytes";
            default:
                return "";
        }
    }

    // Element type derived from the values returned by getArray() (a primitive array, a wrapper
    // array such as Long[]/Short[], or a String[]): the runtime class of the elements names the
    // element type.
    private static String arrayElementTypeName(Object values) {
        // Non-array input, including null and a java.sql.Array that has not been unwrapped with
        // getArray(), yields "".
        if ((values == null) || !values.getClass().isArray()) {
            return "";
        }

        Class<?> elementClass = values.getClass().getComponentType();

        // Object[] carries no element type, so the first non-null element decides; for example
        // {null, 5L} gives Long and so "long", while an empty or all-null array gives "".
        if (elementClass == Object.class) {
            elementClass = null;

            for (int i = 0; (i < Array.getLength(values)) && (elementClass == null); ++i) {
                Object element = Array.get(values, i);

                if (element != null) {
                    elementClass = element.getClass();
                }
            }

            if (elementClass == null) {
                return "";
            }
        }

        // Small integral types collapse to "int": Talrotix arrays have no int8/int16.
        if (elementClass == String.class) {
            return "string";
        } else if ((elementClass == Boolean.class) || (elementClass == boolean.class)) {
            return "boolean";
        } else if ((elementClass == Integer.class) || (elementClass == int.class)
                || (elementClass == Short.class) || (elementClass == short.class)
                || (elementClass == Byte.class)) {
            return "int";
        } else if ((elementClass == Long.class) || (elementClass == long.class)) {
            return "long";
        } else if (elementClass == BigInteger.class) {
            // Integers wider than a signed long are treated as unsigned 64-bit values.
            return "ulong";
        } else if ((elementClass == Float.class) || (elementClass == float.class)) {
            return "float";
        } else if ((elementClass == Double.class) || (elementClass == double.class)) {
            return "double";
        } else if (elementClass == byte[].class) {
            // An array of byte arrays, one per element, maps to "bytes".
            return "bytes";
        } else {
            return "";
        }
    }

    // Vector dimension is not declared in the metadata, so the value in the current row is
    // inspected and its length becomes the VECTOR(n) dimension.
    private static String inferVectorProperty( ResultSet resultSet, int column, String columnName )
        throws SQLException {
        // Needs the ResultSet positioned on a row, which inferType and describeTable ensure by
        // calling next(); a null ResultSet, a SQL NULL or a non-array value throws. A 768-element
        // float[] yields 'vector(768)'.
        Object value = null;

        if (resultSet != null) {
            value = resultSet.getObject( column );

            if (value instanceof java.sql.Array) {
                value = ((java.sql.Array) value).getArray();
            }
        }

        if ((value != null) && value.getClass().isArray()) {
            return "vector(" + Array.getLength( value ) + ")";
        }

        throw new RuntimeException( "Unable to infer the dimension of VECTOR column '" + columnName
                                    + "' as the source returned no value for it; "
                                    + "create the target table before loading" );
    }

    // True when the driver reports the column values as raw bytes (byte[], ByteBuffer or Blob).
    private static boolean isBinaryColumnClass(ResultSetMetaData metaData, int column) {
        // Compares the Java class name the driver reports for the column; a driver that reports
        // another class or throws gives false, and the geometry case then uses String.
        try {
            String className = metaData.getColumnClassName( column );

            return byte[].class.getName().equals( className )
                   || ByteBuffer.class.getName().equals( className )
                   || Blob.class.getName().equals( className );
        }
        catch (Exception e) {
            return false;
        }
    }

    // True when the remote database is Sybase / Adaptive Server Enterprise
    private static boolean isSybaseDialect(Connection connection) {
        // Any SQLException or a null product name gives false, which selects the CAST form of the
        // min/max query in updateMetadataResult.
        try {
            String productName = connection.getMetaData().getDatabaseProductName();

            if (productName == null) {
                return false;
            }
            return productName.toLowerCase().contains("sybase")
                   || productName.equalsIgnoreCase("Adaptive Server Enterprise");
        }
        catch (SQLException e) {
            logger.warn("Could not determine database product name: " + e.getMessage());
            return false;
        }
    }

	// Return true if min/max values are non-empty and date/timestamp values are ISO format
	private static boolean isValidIsoDateOrTimestamp(String value, int columnType) {
		// For TIMESTAMP a bare yyyy-mm-dd date is also accepted, which covers bounds cut to 10
		// characters. A value with a zone offset or with month names fails, and the caller then
		// falls back to the order-by split.
		if ( (value == null) || value.isEmpty()) {
			return false;
		}

		if (columnType == Types.DATE) {
			return ISO_DATE_PATTERN.matcher(value).matches();
		} else if (columnType == Types.TIMESTAMP) {
			return ISO_TIMESTAMP_PATTERN.matcher(value).matches()
				   || ISO_DATE_PATTERN.matcher(value).matches();
		}

		return true; // valid for non date/timestamp columns
	}

    // Whether the column holds integral values, so its min/max bounds can be checked against the
    // 64-bit range before being used to split the remote query.
    private static boolean isIntegralColumn(ResultSetMetaData metaData, int column) throws SQLException {
        // BOOLEAN and the floating types are not integral. DECIMAL(10,0) is integral,
        // DECIMAL(10,2) is not, and a negative scale also counts as integral.
        switch (metaData.getColumnType(column)) {
            case Types.BIT:
            case Types.BIGINT:
            case Types.INTEGER:
            case Types.SMALLINT:
            case Types.TINYINT:
                return true;
            case Types.DECIMAL:
            case Types.NUMERIC:
                // A "decimal" column with no fractional digits holds integral values. Treat it
                // as integral: it is split with a long/ulong filter range.
                return metaData.getScale(column) <= 0;
            default:
                return false;
        }
    }

    // Normalize a jdbc-reported integral min/max bound to plain digits (no scientific notation).
    // Returns null when the value is empty or not integral.
    static String normalizeIntegralValue(String value) {
        // BigDecimal accepts scientific notation and all-zero fractions: '1.5E3' gives '1500',
        // '42.00' gives '42' and '-7' gives '-7'. '1.5' makes toBigIntegerExact throw
        // ArithmeticException and yields null, as does unparsable text.
        if ( (value == null) || value.trim().isEmpty()) {
            return null;
        }

        try {
            return new BigDecimal(value.trim()).toBigIntegerExact().toString();
        }
        catch (ArithmeticException | NumberFormatException e) {
            return null;
        }
    }

    // Range any integral filter column bound must fall into; outside of it the order-by split
    // should be used.
    private static boolean fitsInRemoteSplitRange(String plainIntegralValue) {
        // The accepted range joins the signed and unsigned 64-bit ranges, from Long.MIN_VALUE up
        // to UNSIGNED_LONG_MAX. -5 and UNSIGNED_LONG_MAX itself fit; one more than
        // UNSIGNED_LONG_MAX, anything below Long.MIN_VALUE, or null do not.
        if (plainIntegralValue == null) {
            return false;
        }

        try {
            BigInteger v = new BigInteger(plainIntegralValue);
            return (v.compareTo(BigInteger.valueOf(Long.MIN_VALUE)) >= 0)
                   && (v.compareTo(UNSIGNED_LONG_MAX) <= 0);
        }
        catch (NumberFormatException e) {
            return false;
        }
    }

    // Talrotix type name reported as remote_query_filter_column_type. Integral columns are
    // reported as long, or as ulong when unsigned or when the max exceeds a signed long.
    private static String filterColumnTypeName(ResultSetMetaData metaData, int column, String max)
        throws SQLException {
        // An integral BIGINT or scale-0 decimal gives 'long', or 'ulong' when it is unsigned or
        // max exceeds Long.MAX_VALUE; a max of 9223372036854775808 therefore gives 'ulong'.
        // DECIMAL(12,3) gives 'decimal(12,3)'. In the integral case the caller passes the
        // normalised plain-digit max.
        switch (metaData.getColumnType(column)) {
            case Types.BIGINT:
            case Types.DECIMAL:
            case Types.NUMERIC:
                if (isIntegralColumn(metaData, column)) {
                    return (isUnsignedColumn(metaData, column) || exceedsSignedLong(max)) ? "ulong" : "long";
                }
                // Non integral decimals keep their precision and scale in the spelling
                return "decimal("+metaData.getPrecision(column)+","+metaData.getScale(column)+")";
            case Types.BIT:
            case Types.SMALLINT:
            case Types.TINYINT:
            case Types.INTEGER:
                return "int";
            case Types.FLOAT:
            case Types.REAL:
                return "float";
            case Types.DOUBLE:
                return "double";
            case Types.DATE:
                return "date";
            case Types.TIMESTAMP:
                return "timestamp";
            default:
                // Empty: no filter column type is reported
                return "";
        }
    }

    // Whether the plain integral bound does not fit into a signed long
    private static boolean exceedsSignedLong(String plainIntegralValue) {
        // Null or text that BigInteger cannot parse, such as '12.5', gives false.
        if (plainIntegralValue == null) {
            return false;
        }

        try {
            return new BigInteger(plainIntegralValue).compareTo(BigInteger.valueOf(Long.MAX_VALUE)) > 0;
        }
        catch (NumberFormatException e) {
            return false;
        }
    }

    // DB type name substrings that declare an unsigned integral column
    private static final String[] UNSIGNED_TYPE_NAMES = {"UNSIGNED", "ULONG", "UBIGINT"};

    /**
     * Upper-cases the name and checks containment, so 'bigint unsigned', 'UBIGINT' and 'ulong' all
     * match, as does any longer name that contains one of the listed words.
     */
    private static boolean isUnsignedTypeName(String typeName) {
        if (typeName == null) {
            return false;
        }

        String upperName = typeName.toUpperCase();

        for (String unsignedName : UNSIGNED_TYPE_NAMES) {
            if (upperName.contains(unsignedName)) {
                return true;
            }
        }

        return false;
    }

    // Best-effort unsigned check for a jdbc result/table column. Prefers the vendor DB type
    // name; otherwise treats an unsigned column wider than a signed long as unsigned.
    private static boolean isUnsignedColumn(ResultSetMetaData metaData, int column) {
        // Fallback on the metadata: an unsigned column with precision above 19 digits, such as 20,
        // counts as unsigned, while an unsigned INT (precision 10) does not, since its values fit
        // a signed long.
        try {
            if (isUnsignedTypeName(metaData.getColumnTypeName(column))) {
                return true;
            }
        }
        catch (SQLException e) {
            logger.debug("getColumnTypeName() failed for column "+column+": "+e.getMessage());
        }

        try {
            return !metaData.isSigned(column) && (metaData.getPrecision(column) > SIGNED_LONG_PRECISION);
        }
        catch (SQLException e) {
            logger.debug("isSigned() unsupported for column "+column+": "+e.getMessage());
            return false;
        }
    }

	// decide filter column and its type
	public static void updateMetadataResult(ResultSetMetaData metaData,
                                            Connection connection,
                                            Map<String, String> requestParams) throws Exception {
		// Writes split hints into the ProcData results. The record count is always written, and
		// the filter column name, nullability, min, max and type are written only when a usable
		// column with ISO or 64-bit-range bounds is found.
		String query = requestParams.get("remote_query");
        String filterColumnName = requestParams.get("remote_query_filter_column");
		String orderByExpr = requestParams.get("remote_query_order_by");
		String noSplit = requestParams.get("remote_query_no_split");
		String quoteChar = requestParams.get("remote_query_quote_character");

		// if remote_query_no_split is TRUE, don't do any splitting of the query
		if (noSplit != null && noSplit.equalsIgnoreCase("true")) {
			// A no-split request gets no results at all, not even the record count.
			return;
		}

		// The quote character wraps the column name in the generated SQL and defaults to a double
		// quote; with '`' a column Id becomes `Id`.
		if (quoteChar == null || quoteChar.isEmpty()) {
			quoteChar = "\"";
		}

		int filterColumn = -1;
        // A column is searched for when a name was given, or when neither a filter column nor an
        // order-by was given. An empty name with no order-by, or an order-by without a filter
        // name, skips the search, so only the count is computed.
        if ( ((filterColumnName != null) && !filterColumnName.isEmpty())
            || (filterColumnName == null && orderByExpr == null) ) {
	        filterColumn = getFilterColumn( metaData, filterColumnName);
        }
        logger.trace("Printing filter column index: " + filterColumn);
        boolean isNullable = false;
		String metadataQuery;
		if (filterColumn > -1) {
			// From here on filterColumnName holds the quoted driver column name, not the requested
			// one.
			filterColumnName = quoteChar+metaData.getColumnName(filterColumn)+quoteChar;
			int filterColumnType = metaData.getColumnType(filterColumn);
			// Date/timestamp bounds are fetched as strings
			if ( (filterColumnType == Types.TIMESTAMP)
				 || (filterColumnType == Types.DATE) ) {
				String minimum_expr;
				String maximum_expr;
				// Converting the bounds to text in SQL makes them arrive as strings that
				// isValidIsoDateOrTimestamp can check.
				if (isSybaseDialect(connection)) {
					// Sybase: format the bounds with CONVERT style 23; dates are truncated to
					// their first 10 characters (yyyy-mm-dd)
					if (filterColumnType == Types.DATE) {
						minimum_expr = "SUBSTRING(CONVERT(VARCHAR(32), MIN(" + filterColumnName + "), 23), 1, 10)";
						maximum_expr = "SUBSTRING(CONVERT(VARCHAR(32), MAX(" + filterColumnName + "), 23), 1, 10)";
					} else {
						minimum_expr = "CONVERT(VARCHAR(32), MIN(" + filterColumnName + "), 23)";
						maximum_expr = "CONVERT(VARCHAR(32), MAX(" + filterColumnName + "), 23)";
					}
				} else {
					// Generic dialect: the text format of the cast is whatever the remote database
					// produces, which is why it is validated before use.
					minimum_expr = "CAST(MIN(" + filterColumnName + ") AS VARCHAR(32))";
					maximum_expr = "CAST(MAX(" + filterColumnName + ") AS VARCHAR(32))";
				}

				// The user query must be valid as a derived table, because it is wrapped as '(
				// query )dt' and aggregated over.
				metadataQuery = "SELECT COUNT(*) as cnt, "+minimum_expr+" as mn, "+maximum_expr+" as mx  FROM ( "+query+" )dt";
			} else {
				metadataQuery = "SELECT COUNT(*) as cnt, MIN("+filterColumnName+") as mn, MAX("+filterColumnName+") as mx  FROM ( "+query+" )dt";
			}

			// columnNullableUnknown also counts as nullable here, and the result is reported as
			// remote_query_filter_column_nullable=true.
			if (metaData.isNullable(filterColumn) != ResultSetMetaData.columnNoNulls ) {
                isNullable = true;
            }
		} else {
			// Without a filter column only the row count is computed
			metadataQuery = "SELECT COUNT(*) FROM ( "+query+" )dt";
		}

	    PreparedStatement stmt = connection.prepareStatement(metadataQuery);
		logger.info("Executing Metadata query: " +metadataQuery);
		ResultSet resultSet = stmt.executeQuery();

		// Results go straight into ProcData's results map; nothing is returned to the caller.
		ProcData procData = ProcData.get();
        Map<String, String> results = procData.getResults();

        if(resultSet.next()) {
			// Column 1 is the count in both query shapes and is kept as the driver's toString
			// text.
			String recordCnt = resultSet.getObject(1).toString();
			results.put("remote_query_record_count", recordCnt);
             if ( !logger.isInfoEnabled() )  {
                logger.debug("Total row count: " +recordCnt);
            }
			if (filterColumn > -1) {
                // The name reported is the driver's unquoted column name, which may differ in case
                // from the requested one.
                if ( (filterColumnName != null) && (!filterColumnName.isEmpty()) )  {
	                results.put("remote_query_filter_column", metaData.getColumnName(filterColumn));
                }
				logger.debug("result column type of min;"+resultSet.getMetaData().getColumnType(2));
				if (isNullable) {
	                results.put("remote_query_filter_column_nullable", "true");
                }

				// When min or max is NULL, as with an empty input or a column of only NULLs, only
				// the column name and nullability are reported, with no bounds and no type.
				if ( (resultSet.getObject(2) == null) || (resultSet.getObject(3) == null) ) {
					// min/max are returning null results (e.g. the table is empty)
					// Ignore filter column specific logic
				} else {
					String min = "";
					String max = "";
					if (isNumeric(resultSet.getObject(2).toString()) && isNumeric(resultSet.getObject(3).toString())) {
						min = resultSet.getObject(2).toString();
						max = resultSet.getObject(3).toString();
					} else {
						min = resultSet.getObject(2).toString();
						max = resultSet.getObject(3).toString();
					}

					if (!min.isEmpty() && !max.isEmpty()) {
						int columnType = metaData.getColumnType(filterColumn);
						boolean isDateOrTimestamp = columnType == Types.DATE
							|| columnType == Types.TIMESTAMP;

						// Date/timestamp bounds that are not ISO format, and integral bounds
						// outside the 64-bit range, fall back to the order-by split

						boolean isIntegral = isIntegralColumn(metaData, filterColumn);
						boolean integralOutOfRange = false;

                        // Integral bounds must normalise and fit 64 bits. A DECIMAL(38,0) column
                        // with max 1E+20 normalises to 100000000000000000000, which exceeds
                        // UNSIGNED_LONG_MAX, so the column is withdrawn below.
                        if (isIntegral) {
                            String normalizedMin = normalizeIntegralValue(min);
                            String normalizedMax = normalizeIntegralValue(max);

                            if ( (normalizedMin == null) || (normalizedMax == null)
                                 || !fitsInRemoteSplitRange(normalizedMin)
                                 || !fitsInRemoteSplitRange(normalizedMax) ) {
                                integralOutOfRange = true;
                            }
                            else {
                                // The normalised forms replace the raw text, so a min read as
                                // '1.5E3' is reported as '1500'.
                                min = normalizedMin;
                                max = normalizedMax;
                            }
                        }

						if (isDateOrTimestamp && (!isValidIsoDateOrTimestamp(min, columnType)
							|| !isValidIsoDateOrTimestamp(max, columnType)) ) {
							logger.warn("Filter column min/max not in expected ISO format (min='" + min + "', max='" + max + "'); falling back to order-by split.");

							// The fallback removes the column name and nullability already put,
							// leaving only the record count.
							results.remove("remote_query_filter_column");
							results.remove("remote_query_filter_column_nullable");
						} else if (integralOutOfRange) {
                            logger.warn("Filter column "+filterColumnName
                                        +" min/max not representable as a 64-bit integer "
                                        +"(min='"+min+"', max='"+max+"'); "
                                        +"falling back to order-by split.");
                            results.remove("remote_query_filter_column");
							results.remove("remote_query_filter_column_nullable");
						} else {
							results.put("remote_query_filter_column_min", min);
							results.put("remote_query_filter_column_max", max);

							// The type is computed from the normalised max, so a max in the
							// unsigned-only range yields 'ulong'.
							String filterColumnType = filterColumnTypeName( metaData, filterColumn, max );

							if ( !filterColumnType.isEmpty() )
							{
								results.put("remote_query_filter_column_type", filterColumnType);
							}
						}
					}
				}
			}
		}
	}

    // Maps jdbc types into Talrotix type
    public static Type createType(GPUdb dataConnection,
                                  ResultSetMetaData metaData,
                                  ResultSet resultSet,
                                  boolean createTypeId) throws Exception {
    	// Builds two descriptions per column: a Type.Column with its Java class and properties for
    	// the returned Type, and an Avro-style field map (name plus a type, or a [type, "null"]
    	// list) for the optional create-type request.
    	int count = metaData.getColumnCount();

    	String name ;

    	List<Type.Column> columnList = new ArrayList<>();

    	Map<String, List<String>> tableProperties = new HashMap<>();

        List<Object> fieldList = new ArrayList<>();

        for (int i=1; i<=count; i++) {
    		// Every character outside [a-zA-Z0-9_] becomes '_', so 'order-id' becomes 'order_id';
    		// two columns that map to the same name share one key in tableProperties, and the
    		// later one's list replaces the earlier one's.
    		name = metaData.getColumnName(i);

    		// In case of JDBC, optional field is defined based on column isNullable
    		// field returned from driver metadata, so it should be part of all column entries
	    	boolean isNullable = (metaData.isNullable(i) != ResultSetMetaData.columnNoNulls);

	    	// Read once for all cases: for text types it is the declared length driving the charN
	    	// property, and for decimals the digit count.
	    	int precision = metaData.getPrecision(i);

            name = name.replaceAll("[^a-zA-Z0-9_]", "_");

            Map<String, Object> columnListMap = new HashMap<>();
            logger.trace("column type:" + metaData.getColumnType(i));
			List<String> columnProperties = new ArrayList<>();

			Class  clazz;

    		switch (metaData.getColumnType(i))
    		{
	    		// BOOLEAN is stored as an int column with the boolean property, BIT and TINYINT as
	    		// int8, and SMALLINT as int16; all three use Integer.
	    		case Types.BOOLEAN:
	    			clazz = Integer.class;
	    			columnProperties.add(Type.Column.ColumnType.BOOLEAN.name());
	    			break;
	    		case Types.BIT:
				case Types.TINYINT:
					clazz = Integer.class;
					columnProperties.add(Type.Column.ColumnType.INT8.name());
					break;
				case Types.SMALLINT:
					clazz = Integer.class;
					columnProperties.add(Type.Column.ColumnType.INT16.name());
					break;
				case Types.INTEGER:
					clazz = Integer.class;
					break;
				case Types.BIGINT:
                    // Unsigned columns are stored as the string-backed `ulong` type
                    if (isUnsignedColumn(metaData, i)) {
                        columnProperties.add("ulong");
                        clazz = String.class;
                    }
					else {
					    clazz = Long.class;
					}
					break;
				case Types.REAL:
	    		case Types.FLOAT:
					clazz = Float.class;
					break;
				case Types.DOUBLE:
					clazz = Double.class;
					break;
				case Types.DECIMAL:
                case Types.NUMERIC:
                    // Values that fit the string-backed (<=27 digit) decimal type are stored
                    // as decimal; otherwise degrade to double.
                    int scale = metaData.getScale(i);

                    // DECIMAL(18,4) becomes a string column with property DECIMAL(18,4), while
                    // NUMERIC(38,10) becomes a double column.
                    if (precision <= 27) {
                        columnProperties.add(Type.Column.ColumnType.DECIMAL.name() + "(" + precision + "," + scale + ")");
                        clazz = String.class;
                    }
                    else {
                        clazz = Double.class;
                    }

                    break;
	    		case Types.CHAR:
	    		case Types.NCHAR:
	    		case Types.NVARCHAR:
	    		case Types.VARCHAR:
	    		case Types.LONGNVARCHAR:
				case Types.LONGVARCHAR:
					// Add sizing char properties based on the column precision
					if (precision > 0) {
						// Picks the smallest charN with N at least the precision: precision 1
						// gives char1, 3 or 4 gives char4, 100 gives char128 and 256 gives
						// char256. Precision 257 or more, or 0 or less, adds no size property.
						if (precision < 2) {
							columnProperties.add("char1");
						}
						else if (precision < 3) {
							columnProperties.add("char2");
						}
						else if (precision < 5) {
							columnProperties.add("char4");
						}
						else if (precision < 9) {
							columnProperties.add("char8");
						}
						else if (precision < 17) {
							columnProperties.add("char16");
						}
						else if (precision < 33) {
							columnProperties.add("char32");
						}
						else if (precision < 65) {
							columnProperties.add("char64");
						}
						else if (precision < 129) {
							columnProperties.add("char128");
						}
						else if (precision < 257)  {
							columnProperties.add("char256");
						}
					}
					clazz = String.class;
					break;
				// Date, time and timestamp columns are string columns carrying the date, time and
				// datetime properties.
				case Types.DATE:
					columnProperties.add("date");
					clazz = String.class;
					break;
				case Types.TIME:
					columnProperties.add("time");
					clazz = String.class;
					break;
				case Types.TIMESTAMP:
					columnProperties.add("datetime");
					clazz = String.class;
					break;
				case Types.BINARY:
				case Types.BLOB:
				case Types.LONGVARBINARY:
	    		case Types.VARBINARY:
                    // Binary types become bytes; the wkt property is added only when the driver's
                    // type name is geometry.
                    if (isGeometryTypeName(metaData.getColumnTypeName(i))) {
                        columnProperties.add("wkt");
                    }

		    		clazz = ByteBuffer.class;
		    		break;
                case Types.ARRAY:
                    // A vector column is identified by its DB type name and loaded as binary.
                    if (isVectorTypeName(metaData.getColumnTypeName(i))) {
                        columnProperties.add( inferVectorProperty( resultSet, i, name ) );
                        clazz = ByteBuffer.class;
                        break;
                    }

                    // The element type is taken from a sample row, if there is one; an
                    // unmappable element type adds no array property.
                    clazz = String.class;

                    // Without a sample row the column is a plain string with no array property,
                    // the same result as an unmappable element type.
                    if (resultSet != null) {
                        java.sql.Array array = resultSet.getArray( i );

                        if (array != null) {
                            // The reported base type is tried first
                            String baseTypeName = arrayElementTypeName( array.getBaseType() );

                            // A BIGINT array whose base type name contains UNSIGNED, or whose
                            // elements come back as BigInteger, becomes 'array( ulong, -1)'; an
                            // unmapped base type whose values are Double[] becomes 'array( double,
                            // -1)'.
                            if ( baseTypeName.isEmpty() ) {
                                // Fall back to the runtime class of the returned elements
                                baseTypeName = arrayElementTypeName( array.getArray() );
                            } else if ( baseTypeName.equals( "long" ) && (isUnsignedTypeName( array.getBaseTypeName() )
                                                               || arrayElementTypeName( array.getArray() ).equals( "ulong" )) ) {
                                // Unsigned 64-bit elements
                                baseTypeName = "ulong";
                            }

                            if ( !baseTypeName.isEmpty() ) {
                                columnProperties.add( "array( " + baseTypeName + ", -1)" );
                            }
                            // free() releases the driver's array resources after both getArray()
                            // inspections are done.
                            array.free();
                        }
                    }

                    break;

				case Types.CLOB:
                case Types.NCLOB:
					clazz = String.class;
					break;
				default:
					// Check if the error is from geometry type, since geometry has no generic type for all drivers
                    logger.info("Column type:" + metaData.getColumnTypeName(i));

					if (isGeometryTypeName(metaData.getColumnTypeName(i))) {
						// some jdbc drivers maps Geometry to the internal WKB or WKT
                        columnProperties.add("wkt");
                        // Binary values are loaded as bytes
                        clazz = isBinaryColumnClass(metaData, i) ? ByteBuffer.class : String.class;
					}
					else if (metaData.getColumnTypeName(i).equalsIgnoreCase("json")) {
						// Special handling for json types
						columnProperties.add("json");
						clazz = String.class;
					}
					else if (metaData.getColumnTypeName(i).equalsIgnoreCase("uuid")) {
						// Special handling for uuid types
						columnProperties.add("uuid");
						clazz = String.class;
					}
					else if (metaData.getColumnTypeName(i).equalsIgnoreCase("ipv4")) {
						// Special handling for ipV4 types
						columnProperties.add("ipv4");
						clazz = String.class;
					}
                    else if ( isVectorTypeName( metaData.getColumnTypeName( i ) ) ) {
                        // A vector column reported with a type other than Types.ARRAY
                        // is loaded as binary like the Types.ARRAY case.
                        columnProperties.add( inferVectorProperty( resultSet, i, name ) );
                        clazz = ByteBuffer.class;
                    }
					else {
						// Any other type code whose driver type name is not recognised stops type
						// creation for the whole query.
						throw new RuntimeException( "Datatype '" + metaData.getColumnTypeName( i ) + "' with JDBC Type '" + metaData.getColumnType( i ) + " is not supported" );
		    		}
    		}

			columnListMap.put("name" , name);

			String columnType;

			// The Java class alone decides the Avro type name: boolean, int8 and int16 all map to
			// 'int', and String covers ulong, decimal, dates and the other text-backed properties.
			if (clazz == ByteBuffer.class) {
				columnType = "bytes";
            }
			else if (clazz == Double.class) {
				columnType = "double";
            }
			else if (clazz == Float.class) {
				columnType = "float";
            }
			else if (clazz == Integer.class) {
				columnType = "int";
            }
			else if (clazz == Long.class) {
				columnType = "long";
            }
			else  { // String class covers rest of the property types
				columnType = "string";
            }

			// A nullable column gets both an Avro union [type, "null"] and the nullable property,
			// so the two descriptions agree.
			if (isNullable) {
			    List<String> typeList = new ArrayList<>();
			    typeList.add(columnType);
			    typeList.add("null");
				columnListMap.put("type", typeList);
				columnProperties.add("nullable");
			} else {
    			columnListMap.put("type", columnType);
    		}

			fieldList.add(columnListMap);
			columnList.add( new Type.Column(name, clazz, columnProperties) );

			// column_name:Properties list
			tableProperties.put(name, columnProperties);
    	}

    	Type tableType = new Type("", columnList);
    	logger.debug(tableType.toString());
		// Only inferType asks for this: the record JSON and per-column properties are sent to
		// createType, and the request text and the new type_id are put into the results.
		// describeTable passes false with a null connection.
		if (createTypeId && dataConnection != null) {
			StringBuilder table_schema = new StringBuilder();

            Map<String, Object> typeDefinition = new HashMap<>();
            typeDefinition.put("type", "record");
            typeDefinition.put("name", "type_name");
            ObjectMapper mapper = new ObjectMapper();

            typeDefinition.put("fields", fieldList);

            CreateTypeRequest createTypeRequest =
                new CreateTypeRequest(mapper.writerWithDefaultPrettyPrinter().writeValueAsString(typeDefinition), "", tableProperties, new HashMap<>());
            logger.debug("Type creation request:" + createTypeRequest);
            ProcData.get().getResults().put("create_type_request_json", createTypeRequest.toString());
            CreateTypeResponse response = dataConnection.createType(createTypeRequest);
            ProcData.get().getResults().put("type_id", response.getTypeId());
			logger.debug(response.toString());
        }
        return tableType;
    }

    /**
     * Deletes each recorded directory recursively; a failure is logged and the remaining entries
     * are still tried.
     */
    public static void clearFiles(List<String> filesToClear) {
    	for (String dirName : filesToClear) {
            try {
                FileUtils.deleteDirectory(Paths.get(dirName).toFile());
            }
            catch (Exception exception) {
                logger.warn("Clearing directory '"+dirName+ "' failed with error: " + exception.getMessage());
            }
    	}
    }

    // Insert the transfer stats into the stats table
    public static void collectStats( Type statsSchemaType,
                                     boolean isExport,
                                     int rankNumber,
                                     int tomNumber,
                                     int threadId,  // Passed as -1 when stats has to be returned for the overall data movement
                                     String query,
                                     long rowsProcessed,
                                     long rowsInserted,
                                     long rowsSkipped,
                                     String errorMessage,
                                     int numErrors,
                                     long startTimestamp,
                                     long endTimestamp,
                                     BulkInserter<GenericRecord> statsInserter,
                                     Map<String, String> requestParams ) throws Exception {
        // Fills positional fields 0 to 17, so the stats table's column order must match.
        // target_table_oid, datasource_oid and job_id are parsed as longs; a missing or
        // non-numeric value throws inside the try, and the row is dropped with only an INFO log.
        if (statsInserter != null) {
			try {
				logger.debug("Entering preparing stats record insertion: " + statsSchemaType);
				GenericRecord record = new GenericRecord( statsSchemaType );

				record.put(0, Long.parseLong(requestParams.get("target_table_oid"))); // target_table_oid
				record.put(1, Long.parseLong(requestParams.get("datasource_oid"))); // source_oid
				record.put(2, requestParams.get("user_name")); // gpudb_user
				record.put(3, Long.parseLong(requestParams.get("job_id"))); // job_id

				record.put(4, rankNumber); // rank_id
				record.put(5, tomNumber); // tom_id
				// Direction flag: 'E' for export, 'I' for import.
				record.put(6, isExport ? "E" : "I");

				record.put(7, startTimestamp); // start_time
				record.put(8, endTimestamp); // end_time

				record.put(9, (long) threadId); // thread_id
				record.put(10, 0L);
				record.put(11, 0L);
				record.put(12, rowsProcessed); // rows_processed
				record.put(13, rowsInserted); // rows_inserted
				record.put(14, rowsSkipped); // rows_skipped

				record.put(15, errorMessage); // last_error
				record.put(16, (long) numErrors); // num_last_error
				// Metadata field, for example 'Query=reconciliation' on the import reconciliation
				// row or the bounds text on export rows.
				record.put(17, "Query=" + query); // metadata

				logger.debug("Inserting an entry for table:" + requestParams.get( "target_table_name" ) + " Rows:" + rowsInserted);
				statsInserter.insert( record );
			}
			catch (Exception e) {
				logger.info("Caught exception:" + e.getMessage());
			}
		}
	}

	// Remaining capacity for the bad record table (bad_record_table_limit).
    // Returns -1 if unlimited. The option bad_record_table_limit_per_input can further
    // restrict it per data import request
    static long badRecordTableLimit(GPUdb gpudbConn, String badRecordTableName,
                                    Map<String, String> requestParams) throws GPUdbException {
        // A missing or blank limit means unlimited (-1), and then the table size is never queried;
        // non-numeric text throws NumberFormatException.
        String limitParam = requestParams.get("bad_record_table_limit");
        long limit = (limitParam == null) || limitParam.trim().isEmpty()
                     ? -1 : Long.parseLong(limitParam.trim());

        if (limit == -1) {
            return -1;
        }

        String perInputParam = requestParams.get("bad_record_table_limit_per_input");
        long limitPerInput = (perInputParam == null) || perInputParam.trim().isEmpty()
                             ? limit : Long.parseLong(perInputParam.trim());
        limitPerInput = Math.max(limitPerInput, 0);

        Map<String, String> showTableOptions = new HashMap<>();
        showTableOptions.put("get_sizes", "true");

        long tableSize = gpudbConn.showTable(badRecordTableName, showTableOptions).getTotalSize();

        // remaining = min(max(limit - size, 0), perInput), where perInput defaults to limit and is
        // clamped at 0. With limit 1000, a table of 800 rows and per input 500 this gives min(200,
        // 500) = 200; with size 1200 it gives 0.
        long remaining = Math.min(Math.max(limit - tableSize, 0), limitPerInput);
        logger.debug("bad_record_table_limit = "+limit+", "
                     +"bad_record_table_limit_per_input = "+limitPerInput+", "
                     +"table_size = "+tableSize+", remaining = "+remaining);
        return remaining;
    }

    private static String errorMessageOf(Throwable e) {
        // getMessage() can return null; fall back to the exception description so
        // stats/error records never get a null row
        return (e.getMessage() != null) ? e.getMessage() : e.toString();
    }

    // Collect stats for a single data import request. With a single task, one record holds
    // the totals. With several tasks, each task records the rows it fetched, and a
    // reconciliation record (query_id -1) holds the applied and skipped totals.
    private static void collectImportStats( Type statsRecordType,
                                            int rankNumber,
                                            int tomNumber,
                                            List<String> inputQueries,
                                            List<DataImportTask.TaskResult> taskResults,
                                            long rowsApplied,
                                            String errorMessage,
                                            int numErrors,
                                            BulkInserter<GenericRecord> statsInserter,
                                            Map<String, String> requestParams ) throws Exception {
        // Fetched rows are the sum of TaskResult.rowsInserted. Processed is the larger of fetched
        // and applied, and skipped is processed minus applied: fetched 100 and applied 90 give
        // processed 100 and skipped 10, while fetched 80 and applied 90 give processed 90 and
        // skipped 0.
        long rowsFetched = 0;
        // Seeded with the current time, so an empty result list still has a start; otherwise it
        // becomes the earliest task start.
        long startTimestamp = System.currentTimeMillis();

        for (DataImportTask.TaskResult r : taskResults) {
            rowsFetched += r.rowsInserted;
            startTimestamp = Math.min(startTimestamp, r.startTimestamp);
        }

        long rowsProcessed = Math.max(rowsFetched, rowsApplied);
        long rowsSkipped = rowsProcessed - rowsApplied;

        long endTimestamp = System.currentTimeMillis();

        // With exactly one task, one row holds the totals and the error. With zero results the
        // else branch runs and writes only the reconciliation row.
        if (taskResults.size() == 1) {
            DataImportTask.TaskResult r = taskResults.get(0);

            collectStats( statsRecordType, false, rankNumber, tomNumber,
                          r.query_id,
                          inputQueries.get(r.query_id),
                          rowsProcessed,
                          rowsApplied,
                          rowsSkipped,
                          errorMessage,
                          numErrors,
                          r.startTimestamp,
                          endTimestamp,
                          statsInserter,
                          requestParams );
        }
        else {
            for (DataImportTask.TaskResult r : taskResults) {
                collectStats( statsRecordType, false, rankNumber, tomNumber,
                              r.query_id,
                              inputQueries.get(r.query_id),
                              r.rowsInserted,
                              0,
                              0,
                              "",
                              0,
                              r.startTimestamp,
                              r.endTimestamp,
                              statsInserter,
                              requestParams );
            }

            // Per-task rows above carry only fetched counts and no error; this row has query_id
            // -1, processed minus fetched as rows processed (0 unless applied exceeds fetched),
            // and the error details.
            collectStats( statsRecordType, false, rankNumber, tomNumber,
                          -1,  // reconciliation
                          "reconciliation",
                          rowsProcessed - rowsFetched,
                          rowsApplied,
                          rowsSkipped,
                          errorMessage,
                          numErrors,
                          startTimestamp,
                          endTimestamp,
                          statsInserter,
                          requestParams );
        }
    }

    /**
     * Loads the queries addressed to this rank and tom in parallel tasks that share one
     * BulkInserter, then reports inserted, updated and skipped counts in the results and the stats
     * table.
     */
    public static void importData(int rankNumber,
                                  int tomNumber,
                                  GPUdb gpudbConn,
                                  Type statsRecordType,
                                  BulkInserter<GenericRecord> statsInserter,
                                  WorkerList workerList,
                                  Map<String, String> requestParams) throws Exception {
        // Get the actual query from the params
        String tom_query_key = rankNumber+"_"+tomNumber+"_query";

        int randomRank = Integer.parseInt(requestParams.get("random_rank"));

        // With DEBUG enabled every parameter is logged at INFO level, and the value is masked for
        // any key containing 'password'.
        if (logger.isDebugEnabled()) {
             for ( Map.Entry entry : requestParams.entrySet() ) {
                  // Do not log secrets
                  boolean isSecret = String.valueOf(entry.getKey()).toLowerCase(Locale.ROOT).contains("password");
                  logger.info("key: " + entry.getKey() + " value: " + (isSecret ? "********" : entry.getValue()));
              }
        }

        List<String> inputQueries = new ArrayList<>();

        // Prefix match on the key, so rank 1 tom 0 uses '1_0_query' and also picks up
        // '1_0_query_3'. HashMap iteration order is unspecified, so the order of inputQueries, and
        // with it query_id numbering, is too.
        for ( Map.Entry entry : requestParams.entrySet() ) {
            if (entry.getKey().toString().startsWith(tom_query_key))  {
                inputQueries.add(entry.getValue().toString());
            }
        }

        // A no-split request has no per-instance queries, so only the elected instance runs
        // remote_query whole.
        if ( inputQueries.isEmpty()
                      && (requestParams.get("remote_query_no_split") != null)
                      && (randomRank == rankNumber)
                      && (tomNumber == 0)
                      && (requestParams.get("remote_query_no_split").equalsIgnoreCase("true")) ) {
            inputQueries.add(requestParams.get("remote_query"));
        }

        // Instances with no queries return without writing results or stats.
        if (inputQueries.size() > 0) {
            // Insert the data into GPUdb in batches of (for example) 50,000
            int batchSize = requestParams.get("batch_size") != null ? Integer.parseInt(requestParams.get("batch_size")) : 50000;

            // JDBC fetch size defaults to the batch size
            int fetchSize = requestParams.get("jdbc_fetch_size") != null ? Integer.parseInt(requestParams.get("jdbc_fetch_size")) : batchSize;

            // Defaults: batch size 50000, fetch size equal to the batch size, and 8 tasks per
            // rank.
            int num_tasks_per_rank = requestParams.get("num_tasks_per_rank") != null ? Integer.parseInt(requestParams.get("num_tasks_per_rank")) : 8;
            String errorHandlingMode = requestParams.get("error_handling");
            String ingestionMode = requestParams.get("ingestion_mode");
            String exceptionMessage = null;
            String updateOnExistingPK =  requestParams.get("update_on_existing_pk");
            String ignoreExistingPK =  requestParams.get("ignore_existing_pk");
            String truncateStrings =  requestParams.get("truncate_strings");
            String pkConflictPredicateHigher = requestParams.get("pk_conflict_predicate_higher");
            String pkConflictPredicateLower = requestParams.get("pk_conflict_predicate_lower");
            // A dry run creates no inserters. Abort is the error mode unless error_handling names
            // something else, and any other value carries on past insert errors.
            boolean isDryRun = (ingestionMode != null && ingestionMode.equalsIgnoreCase("dry_run"));
            boolean abortMode = (errorHandlingMode == null || errorHandlingMode.equalsIgnoreCase("abort"));
            String typeId = requestParams.get("type_id");
            String targetTableName = requestParams.get("target_table_name");
            String badRecordTableName = requestParams.get("bad_record_table_name");
            Type badRecordType = null;
            Type insertType;
            // If no type_id was supplied, then use the type of the target table
            if ( (typeId != null) && !typeId.isEmpty() ) {
                // type_id, when given, takes precedence over the target table's own type.
                insertType = Type.fromType(gpudbConn, typeId);
            }
            else if ( (targetTableName != null) && !targetTableName.isEmpty() ) {
                insertType = Type.fromTable(gpudbConn, targetTableName);
            }
            else {
                throw new RuntimeException("Could not derive target table type");
            }

            // Sets the JVM-wide default zone to UTC, or to jdbc_default_timezone when given;
            // getTimeZone returns GMT for an ID it does not understand, never null.
            TimeZone utc_timeZone = TimeZone.getTimeZone("UTC");
            TimeZone.setDefault(utc_timeZone);
            if (requestParams.get("jdbc_default_timezone") != null) {
                TimeZone user_timeZone = TimeZone.getTimeZone(requestParams.get("jdbc_default_timezone"));
                if (user_timeZone != null) {
                    TimeZone.setDefault(user_timeZone);
                }
            }

            List<String> filesToClear = new ArrayList<>();

            if (!inputQueries.isEmpty()) {
                try {
			        // Trim the insert type to the columns returned by the remote query
                    insertType = deriveInsertType(gpudbConn, requestParams, inputQueries.get(0), insertType, filesToClear);
                }
                catch (RuntimeException e) {
                    // Files downloaded for the derivation connection are removed before
                    // rethrowing, and no import stats row is written.
                    clearFiles(filesToClear);
                    logger.error(e.getMessage());
                    throw e;
                }
            }

            BulkInserter<GenericRecord> bulkInserter = null;
            BulkInserter<GenericRecord> badRecordBulkInserter = null;
            // One counter shared by all tasks; null means no limit on bad records.
            AtomicLong badRecordsRemaining = null; // unlimited unless configured
            ExecutorService threadPoolService = null;
            List<Future<DataImportTask.TaskResult>> futureResults = new ArrayList<>();
            List<DataImportTask.TaskResult> taskResults = new ArrayList<>();
            // Decides in finally whether import stats are collected, and whether a recorded task
            // failure fails the request in non-abort mode.
            boolean tasksSubmitted = false;
            // First error encountered on the bulk inserter, and count of insert errors,
            // even if not aborting. In non-abort mode these carry the last_error details.
            String insertErrorMessage = null;
            int insertErrorCount = 0;

            try {
                if ( !isDryRun ) {
                    Map<String, String> options = new HashMap<>();
                    options.put("allow_external_table_insert", "true"); // Options for targeting target tables directly
                    options.put("allow_partial_batch", "true"); // Don't want to abort whole batch, want to log individual errors
                    options.put("return_individual_errors", "true"); // Need individual errors for logging

                    int bulkInserterBatchSize = batchSize;

                    // With multiple workers, down-size the batch size in inverse proportion
                    // to the number of workers
                    if ( (workerList.size() > 1) && (batchSize > 0) ) {
                        // With 50000 rows per batch and 3 workers, each inserter queue holds
                        // ceil(16666.67) = 16667 rows.
                        bulkInserterBatchSize = (int) Math.ceil( (double)batchSize / workerList.size() );
                    }

                    if (updateOnExistingPK != null && updateOnExistingPK.equalsIgnoreCase("true")) {
                        options.put("update_on_existing_pk", "true");
                    }
                    if (ignoreExistingPK != null && ignoreExistingPK.equalsIgnoreCase("true")) {
                        options.put("ignore_existing_pk", "true");
                    }
                    if (truncateStrings != null && truncateStrings.equalsIgnoreCase("true")) {
                        options.put("truncate_strings", "true");
                    }
                    if (pkConflictPredicateHigher != null && !pkConflictPredicateHigher.isEmpty()) {
                        options.put("pk_conflict_predicate_higher", pkConflictPredicateHigher);
                    }
                    if (pkConflictPredicateLower != null && !pkConflictPredicateLower.isEmpty()) {
                        options.put("pk_conflict_predicate_lower", pkConflictPredicateLower);
                    }

                    // One inserter is shared by all tasks, and its error list and counts are read
                    // only after every task has ended.
                    bulkInserter = new BulkInserter<> (gpudbConn, targetTableName, insertType, bulkInserterBatchSize, options, workerList);

                    if ( (badRecordTableName != null) && !badRecordTableName.isEmpty() ) {
                        Map<String, String> badRecordsOptions = new HashMap<>();
                        badRecordType = Type.fromTable(gpudbConn, badRecordTableName);

                        // The bad record table must have exactly 9 columns; any other layout fails
                        // the request before a task starts.
                        if(badRecordType.getColumnCount() != 9) {
                            throw new RuntimeException("Invalid bad record table type");
                        }

                        badRecordsOptions.put("allow_partial_batch", "true");
                        badRecordsOptions.put("return_individual_errors", "true");
                        logger.debug("Bad record type : " + badRecordType);

                        badRecordBulkInserter = new BulkInserter<> (gpudbConn,
                                                                    badRecordTableName,
                                                                    badRecordType,
                                                                    batchSize,
                                                                    badRecordsOptions,
                                                                    workerList);

                        // A limit of 0 still creates the counter, which then starts at 0.
                        long badRecordLimit = badRecordTableLimit( gpudbConn,
                                                                   badRecordTableName,
                                                                   requestParams );

                        if (badRecordLimit >= 0) {
                            badRecordsRemaining = new AtomicLong(badRecordLimit);
                        }
                    }
                }

				// Resolve driver jar, class name and kifs file references
                updateRequestParams (gpudbConn, requestParams, filesToClear);

                // The queries are distributed round-robin over at most num_tasks_per_rank tasks
                int threadPoolSize = Math.max(1, Math.min(inputQueries.size(), num_tasks_per_rank));

                logger.trace("Creating thread pool of "+threadPoolSize+" rank: "+rankNumber+" tom:"+tomNumber);

                // The pool size equals the number of query lists, so each task has its own thread.
                threadPoolService = Executors.newFixedThreadPool( threadPoolSize, DAEMON_THREAD_FACTORY );
                CompletionService< DataImportTask.TaskResult > executorCompletionService =
                        new ExecutorCompletionService<>(threadPoolService);

                List<List<String>> queries = new ArrayList<>();

                for (int i = 0; i < threadPoolSize; i++) {
                    queries.add(new ArrayList<>());
                }

                int i = 0;

                // Round robin: 10 queries with pool size 4 give the lists {0,4,8}, {1,5,9}, {2,6}
                // and {3,7}.
                for (String query : inputQueries) {
                    queries.get(i).add(query);

                    ++i;

                    if (i == threadPoolSize) {
                        i = 0;
                    }
                }

                for (int threadId = 0; threadId < threadPoolSize; threadId++)
                {
                    // Each task gets its query list and threadId, the shared inserters and
                    // bad-record counter, and the whole parameter map.
                    futureResults.add(executorCompletionService.submit(
                                          new DataImportTask( logger,
                                                              gpudbConn,
                                                              rankNumber,
                                                              tomNumber,
                                                              queries.get( threadId ),
                                                              threadId,
                                                              insertType,
                                                              badRecordType,
                                                              fetchSize,
                                                              batchSize,
                                                              typeId,
                                                              targetTableName,
                                                              badRecordTableName,
                                                              isDryRun,
                                                              abortMode,
                                                              bulkInserter,
                                                              badRecordBulkInserter,
                                                              badRecordsRemaining,
                                                              requestParams )));
                }

                tasksSubmitted = true;
                long rowsFetched = 0;
                long rowsSkipped = 0;

                // Results arrive in completion order. The first ExecutionException records its
                // message and cancels every pending task; other exceptions from get() are recorded
                // without cancelling.
                while (futureResults.size() > 0) {
                    // blocks until next result is completed
                    Future<DataImportTask.TaskResult> ft = executorCompletionService.take();

                    // take() returns the same Future object that submit() returned, so remove()
                    // finds it in the list.
                    futureResults.remove(ft);

                    try {
                        DataImportTask.TaskResult taskResult = ft.get();

                        if (taskResult != null) {
                            taskResults.add(taskResult);
                            rowsFetched += taskResult.rowsInserted;
                            rowsSkipped += taskResult.rowsSkipped;
                        }
                    }
                    catch (ExecutionException e) {
                        // Capture only the first error so the final block knows there was an error
                        if (exceptionMessage == null) {
                            exceptionMessage = errorMessageOf(e);
                        }

                        // Cancel the remaining tasks
                        for (Future f : futureResults) {
                            if ( !f.isCancelled() ) {
                                f.cancel( true );
                            }
                        }

                        // After clearing, the loop ends without waiting for cancelled tasks;
                        // shutdownNow in finally interrupts them.
                        futureResults.clear();
                    }
                    catch (Exception e) {
                        // Capture only the first error so the final block knows there was an error
                        if (exceptionMessage == null) {
                            exceptionMessage = errorMessageOf(e);
                        }
                    }
                } // end while

                // Flushing also happens after a task failure, so rows already queued are still
                // sent before the counts are read.
                logger.debug("Flushing bulkInserter buffers...");
                if ( bulkInserter != null ) {
                    bulkInserter.flush();
                }

                // Handle the bad records
                if ( badRecordBulkInserter != null ) {
                    badRecordBulkInserter.flush();
                    List<BulkInserter.InsertException> badErrors = badRecordBulkInserter.getErrors();
                    int bad_error_index = 0;
                    logger.debug("Size of bad bulk inserter errors: " + badErrors.size());

                    for (BulkInserter.InsertException error : badErrors) {
                        // Only the first 100 bad-record insert errors are logged, and all of them
                        // are counted in the debug line.
                        if (bad_error_index < 100) {
                            logger.warn("Insert into bad record table failed with error: " + error.getMessage());
                        }
                        ++bad_error_index;
                    }
                }

                if ( bulkInserter != null ) {
                    List<BulkInserter.InsertException> errors = bulkInserter.getErrors();
                    int error_index = 0;
                    logger.debug("Size of bulk inserter errors: " + errors.size());

                    // Capture the first error and count so errors are recorded for skipped rows
                    if (!errors.isEmpty()) {
                        // The first error and the total count are later used as last_error and
                        // num_last_error in non-abort mode.
                        insertErrorMessage = errors.get(0).getMessage();
                        insertErrorCount = errors.size();
                    }

                    for (BulkInserter.InsertException error : errors) {
                        // Print the first 100 errors only
                        if ( (rowsSkipped + error_index) < 100 ) {
                            logger.warn("Skipping a record due to error: " + error.getMessage());
                        }

                        // Bail out early if aborting.
                        if (abortMode) {
                            // In abort mode the first insert error is thrown here; the outer catch
                            // records it, and finally turns it into a failure of the whole
                            // request.
                            throw new GPUdbException(error.getMessage());
                        }

                        ++error_index;
                    }

                    rowsSkipped += errors.size();
                    long countUpdated = bulkInserter.getCountUpdated();
                    long countApplied = bulkInserter.getCountInserted() + countUpdated;
                    long skippedWithoutErrors = 0;

                    // With 1000 rows fetched, 10 skipped by tasks and 5 insert errors, rowsSkipped
                    // is 15. If 970 rows are inserted and 5 updated, applied is 975, below the
                    // expected 985, so 10 rows count as skipped without errors and rowsApplied =
                    // 1000 - 15 - 10 = 975.
                    if ( countApplied < ( rowsFetched - rowsSkipped) )
                    {
                        skippedWithoutErrors = rowsFetched-( countApplied + rowsSkipped ) ;
                        logger.warn("Rows skipped without any server side errors: " + skippedWithoutErrors);
                    }

                    long rowsApplied = rowsFetched - rowsSkipped - skippedWithoutErrors;
                    long rowsUpdated = Math.min( countUpdated, rowsApplied );

                    // rows_inserted excludes updates: the figures above give rows_inserted 970,
                    // rows_updated 5 and rows_skipped 25.
                    ProcData.get().getResults().put( "rows_inserted", String.valueOf( rowsApplied - rowsUpdated ) );

                    if (rowsUpdated > 0) {
                        ProcData.get().getResults().put( "rows_updated", String.valueOf( rowsUpdated ) );
                    }

                    if ( (rowsSkipped + skippedWithoutErrors) > 0 ) {
                        ProcData.get().getResults().put( "rows_skipped", String.valueOf( rowsSkipped + skippedWithoutErrors ) );
                    }
                }
                else {
                    // Dry run: rows fetched minus the tasks' own skipped count are reported as
                    // inserted.
                    ProcData.get().getResults().put( "rows_inserted", String.valueOf( rowsFetched - rowsSkipped ) );

                    if (rowsSkipped > 0) {
                        ProcData.get().getResults().put( "rows_skipped", String.valueOf( rowsSkipped ) );
                    }
                }
            }
            catch (Exception e) {
                // Catches failures from setup, from updateRequestParams and from the abort-mode
                // throw; the first message is kept and pending futures are cancelled.
                if (exceptionMessage == null) {
                    exceptionMessage = errorMessageOf(e);
                }

                logger.trace("got final exception message: " + exceptionMessage);

                for (Future<DataImportTask.TaskResult> f : futureResults) {
                    f.cancel(true);
                }
            }
            finally {
                if (threadPoolService != null) {
                    // shutdownNow interrupts tasks that are still running, and their daemon
                    // threads cannot hold the JVM open.
                    threadPoolService.shutdownNow();
                }

                clearFiles(filesToClear);

                String exception_msg = null;

                // Close errors go into exception_msg, where a later close error replaces an
                // earlier one and a recorded abort-mode failure replaces both.
                try {
                    if (bulkInserter != null) {
                        bulkInserter.close();
                    }
                }
                catch (Exception e) {
                    exception_msg = e.getMessage();
                }

                try {
                    if (badRecordBulkInserter != null) {
                        badRecordBulkInserter.close();
                    }
                }
                catch (Exception e) {
                    exception_msg = e.getMessage();
                }

                // Collect stats once the tasks were submitted
                if (tasksSubmitted) {
                    // Applied rows come from the inserter's counts, or in a dry run from each
                    // task's inserted minus skipped.
                    long rowsApplied = 0;

                    if ( bulkInserter != null ) {
                        rowsApplied = bulkInserter.getCountInserted() + bulkInserter.getCountUpdated();
                    }
                    else {
                        for (DataImportTask.TaskResult r : taskResults) {
                            rowsApplied += r.rowsInserted - r.rowsSkipped;
                        }
                    }

                    // In non-abort mode record any insert errors against the stats data,
                    // rather than an erroneous successful message
                    String errorMessage = "";
                    int numErrors = 0;

                    // Abort mode leaves the error fields empty here. Otherwise the first insert
                    // error with its count is used, or else a recorded task error with count 1.
                    if (!abortMode) {
                        errorMessage = (insertErrorMessage != null) ? insertErrorMessage
                                       : ((exceptionMessage != null) ? exceptionMessage : "");
                        numErrors = (insertErrorMessage != null) ? insertErrorCount
                                       : ((exceptionMessage != null) ? 1 : 0);
                    }

                	collectImportStats( statsRecordType,
                                        rankNumber,
                                        tomNumber,
                                        inputQueries,
                                        taskResults,
                                        rowsApplied,
                                        errorMessage,
                                        numErrors,
                                        statsInserter,
                                        requestParams );
                }

                // Abort/fail the request if there is an exception and the mode is abort, or the
                // tasks never ran, so that no stats record the error
                if ( (abortMode || !tasksSubmitted) && (exceptionMessage != null) && !exceptionMessage.isEmpty() ) {
                    exception_msg = exceptionMessage;
                }

                // In non-abort mode a task error on its own does not fail the request; a close
                // error, or a recorded message in abort mode or before submission, does.
                if (exception_msg != null) {
                    logger.error(exception_msg);

                    throw new RuntimeException(exception_msg);
                }
            }
        }
    }

    // Execute the init query from the user
    public static void executeInitStatement(GPUdb gpudbConn,
                                            Map<String, String> requestParams) throws Exception {
        // Runs jdbc_connection_init_statement once on a fresh connection; createJdbcConnection has
        // already run any session init statement before it, and an empty value only logs a
        // warning.
        String query = requestParams.get("jdbc_connection_init_statement");

        if ( (query != null) && !query.isEmpty() ) {
            List<String> filesToClear = new ArrayList<>();

            try (Connection jdbcConn = createJdbcConnection(gpudbConn, requestParams, filesToClear))
            {
                logger.info("Executing user given init statement");
                Statement stmt = jdbcConn.createStatement();
                stmt.execute(query);
            }
            catch (Exception exception) {
                logger.error( "Failed to execute init statement with error: " + exception.getMessage() );
                if (!logger.isInfoEnabled()) {
                    exception.printStackTrace();
                }

                // Rethrow the exception to the caller
                throw exception;
            }
            finally {
                clearFiles( filesToClear );
            }
        }
        else {
            logger.warn("empty jdbc_connection_init_statement is received");
        }
    }


    // Export talrotix table data to remote database
    // 1: Get a row count of the input table
    // 2: Split the rows into bounds [index_start, index_end], one per export task
    // 3: Run a DataExportTask per bound asynchronously
    // 4: Collect statistics for all tasks, and return to client
    public static void exportData(int rankNumber,
                                  int tomNumber,
                                  GPUdb gpudbConn,
                                  Type statsRecordType,
                                  BulkInserter<GenericRecord> statsInserter,
                                  Map<String, String> requestParams) throws Exception {
        logger.debug("Received export request at rank: " + rankNumber + " tom: " + tomNumber);
        String query = requestParams.get("remote_query");
        ProcData procData = ProcData.get();
        // Row count of the first input table handed to this instance; an instance with no rows
        // does nothing.
        long inputRowsSize = procData.getInputData().getTable(0).getSize();

        // When is_replicated is true only the elected instance exports; otherwise every instance
        // with rows does.
        boolean isReplicated = (requestParams.get("is_replicated") != null)
                               && Boolean.parseBoolean(requestParams.get("is_replicated"));

        int randomRank = Integer.parseInt(requestParams.get("random_rank"));
        logger.info("Replicated tom: " + isReplicated + " random_rank: " + randomRank + " inputRowsSize: " + inputRowsSize + " current_rank:" + rankNumber + " current_tom:" + tomNumber);

        if (inputRowsSize > 0) {
            // If data set has replicated data across toms, execute if it is at the tom chosen randomly
            if ( !isReplicated
                 || ( (randomRank == rankNumber) && (tomNumber == 0) ) ) {
                ExecutorService threadPoolService = null;
                List<String> filesToClear = new ArrayList<>();

                try {
                    updateRequestParams (gpudbConn, requestParams, filesToClear);

                    // One task per tom, so the split below yields a single bound.
                    int export_tasks_per_tom = 1;
                    List< Future<DataImportTask.TaskResult> > futureResults = new ArrayList<>();
                    logger.info("Rows size: " + inputRowsSize);
                    // Bounds [index_start, index_end] into the input rows
                    List<List<Long>> bounds = new ArrayList<>();
                    // splitSize = ceil(rows / tasks), which with one task equals the row count.
                    long splitSize = new BigDecimal(inputRowsSize).divide(new BigDecimal(export_tasks_per_tom), RoundingMode.CEILING).longValue();
                    logger.info("Split size: " + splitSize);
                    long i = 0;

                    // Bounds are inclusive row indexes: 1000 rows with split 1000 give [0, 999].
                    // With a split of 500 the loop would give [0, 500] and [501, 999].
                    while (i < inputRowsSize) {
                        List<Long> pairs = new ArrayList<>();
                        pairs.add(i);

                        if ( (i + splitSize) < inputRowsSize) {
                            pairs.add(i + splitSize);
                            logger.info("Bounds : " + pairs.get(0) + " " + pairs.get(1));
                        }
                        else
                        {
                            pairs.add(inputRowsSize - 1);
                            logger.info("Bounds : " + pairs.get(0) + " " + pairs.get(1));
                        }

                        i += splitSize + 1;
                        bounds.add(pairs);
                    }

                    // Add at least one bound in any case
                    if (bounds.isEmpty()) {
                        List<Long> pairs = new ArrayList<>();
                        pairs.add(0L);
                        pairs.add(inputRowsSize - 1);
                        bounds.add(pairs);
                    }

                    logger.info("Creating thread pool of "+bounds.size()+" rank: "+rankNumber+" tom:"+tomNumber);
                    threadPoolService = Executors.newFixedThreadPool( bounds.size(), DAEMON_THREAD_FACTORY );

                    CompletionService< DataImportTask.TaskResult > executorCompletionService = new ExecutorCompletionService<>( threadPoolService );
                    // query_id indexes bounds, so each task's stats row can show its own range.
                    int query_id = 0;

                    for (List<Long> bound : bounds) {
                        futureResults.add(
                            executorCompletionService.submit(
                                new DataExportTask( logger,
                                                    gpudbConn,
                                                    rankNumber,
                                                    tomNumber,
                                                    query,
                                                    query_id,
                                                    bound.get( 0 ),
                                                    bound.get( 1 ),
                                                    requestParams )));

                        ++query_id;
                    }
                    long rowsInserted = 0;
                    long rowsSkipped = 0;

                    while (futureResults.size() > 0) {
                        // Blocks until next result is completed
                        Future<DataImportTask.TaskResult> ft = executorCompletionService.take();
                        futureResults.remove(ft);

                        try {
                            // Each finished task writes its own stats row, where processed is
                            // inserted plus skipped and last_error is the task's first error.
                            DataImportTask.TaskResult r = ft.get();

                            if (r != null) {
                                if (r.rowsInserted > 0)
                                    rowsInserted += r.rowsInserted;

                                // Query to denote the bounds
                                collectStats( statsRecordType,
                                              true,
                                              rankNumber,
                                              tomNumber,
                                              r.query_id,
                                              "query_bounds = " +bounds.get(r.query_id).toString() + ", total_size = " + inputRowsSize,
                                              r.rowsInserted + r.rowsSkipped,
                                              r.rowsInserted,
                                              r.rowsSkipped,
                                              ( (r.errors != null) && !r.errors.isEmpty() ) ? r.errors.get(0) : "",
                                              r.errors.size(),
                                              r.startTimestamp,
                                              r.endTimestamp,
                                              statsInserter,
                                              requestParams );
                            }
                        }
                        catch (ExecutionException e) {
                            // Cancel the remaining tasks
                            for (Future f : futureResults) {
                                if ( !f.isCancelled() )
                                    f.cancel(true);
                            }

                            futureResults.clear();

                            // The first task failure cancels the rest and propagates, so
                            // rows_inserted is not reported.
                            throw e;
                        }
                    }

                    ProcData.get().getResults().put("rows_inserted", String.valueOf(rowsInserted));

                    // rows_skipped is input rows minus inserted: 1000 input rows with 990 inserted
                    // give 10.
                    if ((inputRowsSize - rowsInserted) > 0) {
                        ProcData.get().getResults().put("rows_skipped", String.valueOf(inputRowsSize -rowsInserted));
                    }
                }
                catch (Exception e) {
                    if ( !logger.isInfoEnabled() ) {
                        e.printStackTrace();
                    }

                    logger.error("Export request failed with error: " + e.getMessage());
                    // Rethrow the exception to the caller
                    throw e;
                }
                finally {
                    if (threadPoolService != null) {
                        threadPoolService.shutdownNow();
                    }

                    clearFiles(filesToClear);
                }
            }
        }
    }

    public static void inferType(GPUdb dataConnection, Map<String, String> requestParams) throws Exception {
        List<String> filesToClear = new ArrayList<>();
        String query = requestParams.get("remote_query");

        // The connection and statement are closed by try-with-resources before finally deletes the
        // downloaded driver files.
        try (Connection jdbcConn = createJdbcConnection(dataConnection, requestParams, filesToClear);
             PreparedStatement preparedStatement = jdbcConn.prepareStatement(query)) {

            boolean containsArray = false;
            ResultSetMetaData metaData = preparedStatement.getMetaData();
            ResultSet resultSet = null;

            // Check if types contain an array
            if (metaData != null) {
                // Array and vector columns need a sample row, because createType reads element
                // types and vector dimensions from actual values.
                int count = metaData.getColumnCount();

                for (int i = 1; i <= count; i++) {
                    if ( (metaData.getColumnType(i) == Types.ARRAY)
                         || isVectorTypeName( metaData.getColumnTypeName( i ) ) ) {
                        containsArray = true;
                        break;
                    }
                }
            }

            if ( (metaData == null) || containsArray) {
                // Without metadata, or with array/vector columns, run the query to get the
                // metadata and a sample row
                try {
                    // If the wrapped query fails, the catch leaves the metadata as it was and
                    // resultSet null, so array columns lose their element property and a vector
                    // column throws in createType.
                    String modifiedQuery = "SELECT * FROM ( " + query + ")dt limit 1";
                    Statement stmt = jdbcConn.createStatement();
                    resultSet = stmt.executeQuery(modifiedQuery);
                    metaData = resultSet.getMetaData();

                    // With no row, the result set is dropped but the metadata read from it is
                    // kept.
                    if (!resultSet.next()) {
                        resultSet.close();
                        resultSet = null;
                    }
                }
                catch (Exception e) {
                    logger.warn("Unable to infer array sub component type with error: " + e.getMessage());
                    e.printStackTrace();
                }
            }

            if (metaData == null) {
                throw new RuntimeException("Driver does not return ResultSetMetadata of the query, try updating the driver to latest version");
            }

            // createType registers the type and puts type_id into the results, and
            // updateMetadataResult then adds the record count and split hints.
            createType (dataConnection, metaData, resultSet, true );
            updateMetadataResult (metaData, jdbcConn, requestParams);

            if (resultSet != null) {
                resultSet.close();
            }
        } // end try
        catch (Exception exception) {
            logger.error("Failed to infer type with error: " + exception.getMessage());
            exception.printStackTrace();
            throw exception;
        }
        finally {
            clearFiles(filesToClear);
        }
    }

    /**
     * Like inferType without type creation: only the count and split hints are computed. The
     * fallback query runs only when prepared metadata is null, and its row is never read.
     */
    public static void inferMetadata(GPUdb dataConnection, Map<String, String> requestParams) throws Exception {
        String query = requestParams.get("remote_query");
        List<String> filesToClear = new ArrayList<>();

        try (Connection jdbcConn = createJdbcConnection(dataConnection, requestParams, filesToClear);
             PreparedStatement preparedStatement = jdbcConn.prepareStatement(query)) {
            ResultSetMetaData metaData = preparedStatement.getMetaData();
            ResultSet resultSet = null;

            if (metaData == null) {
                // The driver returned no metadata for the prepared statement, so get it by
                // running the query wrapped in another query.
                try {
                    String modifiedQuery = "SELECT * FROM ( " + query + ")dt limit 1";
                    Statement stmt = jdbcConn.createStatement();
                    resultSet = stmt.executeQuery(modifiedQuery);
                    metaData = resultSet.getMetaData();
                }
                catch (Exception e) {
                    logger.warn("Unable to infer array sub component type with error: " + e.getMessage());
                    e.printStackTrace();
                }
            }

            if (metaData == null) {
                throw new RuntimeException("Driver does not return ResultSetMetadata of the query, try updating the driver to latest version");
            }

            updateMetadataResult(metaData, jdbcConn, requestParams);

            if (resultSet != null) {
                resultSet.close();
            }
        } // end try
        catch (Exception exception) {
            logger.error("Failed to infer metadata with error: " + exception.getMessage());
            throw exception;
        }
        finally {
            clearFiles(filesToClear);
        }
    }

    /**
     * Cap on the table_N entries putEntries writes for one request.
     */
    private static final int MAX_CATALOG_ENTRIES = 10000;
    /**
     * Default table_types filter; the comparison uses trimmed, upper-cased names in which 'BASE
     * TABLE' counts as 'TABLE'.
     */
    private static final String DEFAULT_TABLE_TYPES = "TABLE,VIEW,MATERIALIZED VIEW,FOREIGN TABLE";

    // TABLE_TYPE names may carry a "BASE " prefix, so compare on the bare type.
    private static Set<String> tableTypeFilter(String typeList) {
        // A blank list gives null, which isListedType reads as 'accept every type'. 'table, base
        // table ,View' gives {TABLE, VIEW}.
        if (typeList.trim().isEmpty()) {
            return null;
        }

        Set<String> types = new HashSet<>();

        for (String type : typeList.split("\\s*,\\s*")) {
            types.add(normalizedTableType(type));
        }

        return types;
    }

    private static String normalizedTableType(String type) {
        String normalized = (type == null) ? "" : type.trim().toUpperCase();
        return normalized.equals("BASE TABLE") ? "TABLE" : normalized;
    }

    private static boolean isListedType(Set<String> tableTypes, String type) {
        return (tableTypes == null) || tableTypes.contains(normalizedTableType(type));
    }

    // Lists catalogs, schemas or tables, reports capabilities, or describes tables of the
    // remote database, based on the object_type parameter.
    public static void remoteCatalog(GPUdb dataConnection,
                                     Map<String, String> requestParams) throws Exception {
        // Every branch writes table_N keys into the results, except capabilities, which writes a
        // single JSON object to table_0.
        List<String> filesToClear = new ArrayList<>();
        ProcData procData = ProcData.get();
        Map<String, String> results = procData.getResults();

        try (Connection connection = createJdbcConnection(dataConnection, requestParams, filesToClear)) {
            DatabaseMetaData md = connection.getMetaData();

            String catalog = requestParams.get("catalog");
            String schema = requestParams.get("schema");
            String table = requestParams.get("table");
            String objectType = requestParams.getOrDefault("object_type", "tables");
            String typeList = requestParams.getOrDefault("table_types", DEFAULT_TABLE_TYPES);
            Set<String> tableTypes = tableTypeFilter(typeList);
            ObjectMapper mapper = new ObjectMapper();

            // 'tables', the default, or any unknown object_type uses listTables, which writes
            // plain qualified names rather than JSON.
            switch (objectType) {
                case "catalogs":
                    try (ResultSet rs = md.getCatalogs()) {
                        List<Map<String, String>> rows = new ArrayList<>();

                        while (rs.next()) {
                            rows.add( catalogEntry(rs.getString(1), null) );
                        }

                        putEntries(results, mapper, rows);
                    }

                    break;
                case "schemas":
                    List<Map<String, String>> rows = new ArrayList<>();

                    try (ResultSet rs = md.getSchemas(catalog, schema)) {
                        while (rs.next()) {
                            // getSchemas returns TABLE_SCHEM in column 1 and TABLE_CATALOG in
                            // column 2, so the entry takes its catalog from column 2.
                            rows.add( catalogEntry(rs.getString(2), rs.getString(1)) );
                        }
                    }

                    // Sources reporting no schemas list their catalogs instead, filtered by exact,
                    // case-sensitive match when a catalog was given.
                    if (rows.isEmpty()) {
                        // JDBC sources without schemas fall back to catalogs.
                        try (ResultSet rs = md.getCatalogs()) {
                            while (rs.next()) {
                                if ((catalog != null) && !catalog.equals( rs.getString(1) )) {
                                    continue;
                                }

                                rows.add( catalogEntry(rs.getString(1), null) );
                            }
                        }
                    }

                    putEntries(results, mapper, rows);
                    break;
                case "table_list":
                    if ( (catalog == null) && (schema != null)
                         && !md.supportsSchemasInTableDefinitions()
                         && md.supportsCatalogsInTableDefinitions() ) {
                        // Sources that only have catalogs: treat the given schema as the catalog
                        catalog = schema;
                        schema = null;
                    }

                    putEntries(results, mapper,
                               tableEntries(md, catalog, schema, table, tableTypes));
                    break;
                case "capabilities":
                    Map<String, Object> capabilities = new LinkedHashMap<>();
                    // Two booleans from DatabaseMetaData plus the connection's current catalog,
                    // which may be null.
                    capabilities.put("qualify_database",
                                     md.supportsCatalogsInTableDefinitions());
                    capabilities.put("qualify_schema",
                                     md.supportsSchemasInTableDefinitions());
                    capabilities.put("current_database",
                                     connection.getCatalog());
                    results.put("table_0", mapper.writeValueAsString(capabilities));
                    break;
                case "describe":
                    // remote_tables is a JSON array of names such as ["s.t1","t2"]; each table is
                    // described on its own, and a failure only adds an error field to its entry.
                    List<String> remoteTables = mapper.readValue(
                        requestParams.getOrDefault("remote_tables", "[]"),
                        mapper.getTypeFactory().constructCollectionType(List.class, String.class));
                    List<Map<String, Object>> described = new ArrayList<>();

                    for (String remoteTable : remoteTables) {
                        described.add( describeTable(connection, remoteTable) );
                    }

                    for (int i = 0; i < described.size(); i++) {
                        results.put(TABLE_KEY+i, mapper.writeValueAsString(described.get(i)));
                    }

                    break;
                default:
                    listTables(results, md, catalog, schema, table, tableTypes);
                    break;
            }
        }
        catch (Exception exception) {
            exception.printStackTrace();
            logger.error( "Failed to validate connection with error: " + exception.getMessage() );
            throw exception;
        }
        finally {
            clearFiles(filesToClear);
        }
    }

    // Lists qualified table names, at most 1000 of them
    private static void listTables(Map<String, String> results, DatabaseMetaData md,
                                   String catalog, String schema, String table,
                                   Set<String> tableTypes) throws SQLException {
        // Joins catalog, schema and table with the driver's catalog separator, or '.' if it
        // reports none, and skips empty parts, so (null, 'public', 'orders') gives
        // 'public.orders'.
        String separator = md.getCatalogSeparator();

        if ((separator == null) || separator.isEmpty()) {
            separator = ".";
        }

        // All types are requested, and filtering happens here on TABLE_TYPE in column 4, so 'BASE
        // TABLE' and 'TABLE' compare equal.
        try (ResultSet rs = md.getTables( catalog, schema, table, null )) {
            int i = 0;

            while ( rs.next() ) {
                if ( !isListedType(tableTypes, rs.getString(4)) ) {
                    continue;
                }

                // After 1000 listed tables a marker text is written at key table_1000 and listing
                // stops; tables filtered out by type do not count.
                if (i >= 1000) {
                    results.put(TABLE_KEY + i, "Stopping list at 1000");
                    return;
                }

                String this_catalog = rs.getString(1); // table_cat
                String this_schema = rs.getString(2); // table_schem
                String this_table = rs.getString(3); // table_name
                String entry = "";

                if ((this_catalog != null) && !this_catalog.isEmpty()) {
                    entry += this_catalog + separator;
                }

                if ((this_schema != null) && !this_schema.isEmpty()) {
                    entry += this_schema + separator;
                }

                entry += this_table;
                results.put(TABLE_KEY + i, entry );
                ++i;
                logger.trace( "Table: " + entry );
            }
        }
    }

    private static List<Map<String, String>> tableEntries(DatabaseMetaData md, String catalog,
                                                          String schema, String table,
                                                          Set<String> tableTypes)
                                                              throws SQLException {
        List<Map<String, String>> rows = new ArrayList<>();

        // Same type filter as listTables but with no limit here; putEntries keeps at most
        // MAX_CATALOG_ENTRIES.
        try (ResultSet rs = md.getTables(catalog, schema, table, null)) {
            while (rs.next()) {
                if ( !isListedType(tableTypes, rs.getString(4)) ) {
                    continue;
                }

                Map<String, String> row = catalogEntry(rs.getString(1), rs.getString(2));
                row.put("table", rs.getString(3));
                row.put("type", rs.getString(4));
                rows.add(row);
            }
        }

        return rows;
    }

    /**
     * The LinkedHashMap keeps catalog before schema in the JSON, and null values are written as
     * JSON null.
     */
    private static Map<String, String> catalogEntry(String catalog, String schema) {
        Map<String, String> entry = new LinkedHashMap<>();
        entry.put("catalog", catalog);
        entry.put("schema", schema);
        return entry;
    }

    private static void putEntries(Map<String, String> results, ObjectMapper mapper,
                                   List<Map<String, String>> rows) throws Exception {
        for (int i = 0; (i < rows.size()) && (i < MAX_CATALOG_ENTRIES); ++i) {
            results.put(TABLE_KEY + i, mapper.writeValueAsString(rows.get(i)));
        }
    }

    // Best-effort schema for one table: the remote_query metadata path with a LIMIT 1 fallback.
    private static Map<String, Object> describeTable(Connection connection, String remoteTable) {
        // The name is pasted into SQL as given, so it must already be in the remote dialect's
        // qualified and quoted form.
        Map<String, Object> entry = new LinkedHashMap<>();
        entry.put("name", remoteTable);
        String query = "SELECT * FROM " + remoteTable;

        try (PreparedStatement preparedStatement = connection.prepareStatement(query)) {
            ResultSetMetaData metaData = preparedStatement.getMetaData();
            boolean containsArray = false;

            if (metaData != null) {
                for (int i = 1; i <= metaData.getColumnCount(); i++) {
                    if ( (metaData.getColumnType(i) == Types.ARRAY)
                         || isVectorTypeName( metaData.getColumnTypeName(i) ) ) {
                        containsArray = true;
                        break;
                    }
                }
            }

            Type type;

            // Without arrays or vectors the prepared metadata suffices; otherwise a sample row
            // lets createType find element types and vector dimensions. The null connection means
            // no server-side type is created.
            if (metaData != null && !containsArray) {
                type = createType(null, metaData, null, false);
            }
            else {
                try (Statement stmt = connection.createStatement();
                     ResultSet resultSet = stmt.executeQuery("SELECT * FROM ( " + query + ")dt limit 1")) {
                    type = createType(null, resultSet.getMetaData(),
                                      resultSet.next() ? resultSet : null, false);
                }
            }

            Map<String, List<String>> properties = new LinkedHashMap<>();

            for (Type.Column column : type.getColumns()) {
                properties.put(column.getName(), column.getProperties());
            }

            // type_schema is the schema text of the built Type, and properties maps each sanitised
            // column name to its property list.
            entry.put("type_schema", type.getSchema().toString());
            entry.put("properties", properties);
        }
        catch (Exception exception) {
            logger.warn("Failed to describe " + remoteTable + ": " + exception.getMessage());
            entry.put("error", exception.getMessage());
        }

        return entry;
    }

    // Validates jdbc jar path, jdbc driver loading and connection. If any issue, the exception
    // is rethrown so that user can take corrective measures
    public static void validateConnection(int rankNumber,
                                          int tomNumber,
                                          GPUdb dataConnection,
                                          Map<String, String> requestParams) throws Exception {
        List<String> filesToClear = new ArrayList<>();

        // Success means the jar loaded, the connection passed isValid within 1 second and any
        // session init statement ran; the connection is then closed at once.
        try {
            Connection connection = createJdbcConnection( dataConnection,
                                                          requestParams,
                                                          filesToClear );

            // Close the connection
            connection.close();
        }
        catch (Exception exception) {
            exception.printStackTrace();
            logger.error( "Failed to validate connection with error: " + exception.getMessage() );
            throw exception;
        }
        finally {
            clearFiles(filesToClear);
        }
    }

    // Verifies that remote_query can be prepared and that the increasing column, if given,
    // has a suitable type
    public static void validateStatement(GPUdb dataConnection,
                                         Map<String, String> requestParams) throws Exception {
        List<String> filesToClear = new ArrayList<>();
        String query = requestParams.get("remote_query");

        // A null or empty query passes without opening a connection.
        if ( (query != null) && !query.isEmpty()) {
            try (Connection conn = createJdbcConnection(dataConnection, requestParams, filesToClear);
                 PreparedStatement stmt = conn.prepareStatement(query)) {
                logger.debug("Prepare statement successful");

                // remote_query_increasing_column takes precedence; remote_query_partition_column
                // is read only when the former is absent (null), not when it is empty.
                String remoteIncreasingColumn = requestParams.get("remote_query_increasing_column");
                if (remoteIncreasingColumn == null) {
                    remoteIncreasingColumn = requestParams.get("remote_query_partition_column");
                }
                if (remoteIncreasingColumn != null && !remoteIncreasingColumn.isEmpty()) {
                        ResultSetMetaData rsmd = stmt.getMetaData();
                        if (rsmd != null) {
                            // The name match ignores case and stops at the first hit; a column not
                            // in the metadata, or null metadata, passes the check.
                            for (int i = 1; i <= rsmd.getColumnCount(); i++) {
                                if (remoteIncreasingColumn.equalsIgnoreCase(rsmd.getColumnName(i))) {
                                    int columnType = rsmd.getColumnType(i);
                                    String columnTypeName = rsmd.getColumnTypeName(i);
                                    // The allowed types are decided by
                                    // SqlTypeUtils.isPotentiallyMonotonic from the JDBC type code.
                                    if (!SqlTypeUtils.isPotentiallyMonotonic(columnType)) {
                                        throw new RuntimeException("increasing_column cannot be of type: "+columnTypeName);
                                    }
                                    break;
                                }
                            }
                        }
                    }

                } catch (Exception exception) {
                    if (!logger.isInfoEnabled() ) {
                        exception.printStackTrace();
                    }
                    logger.error("Failed to validate query with error: " + exception.getMessage());
                    throw exception;
                }
                finally {
                    clearFiles(filesToClear);
                }
            }
        }

    /*
        This method derives the name of the driver class from a cdata.jdbc.<vendor>.jar file:
        the class name is cdata.jdbc.<vendor>.<vendor>Driver, with the case taken from the
        matching class in the jar. For other jars an empty name is returned.
    */
    private static String getClassName(String jarPath) throws IOException
    {
        // For a jar named with the tested prefix followed by 'abc.jar', vendor is 'abc' and the
        // guess is the prefix plus 'abc.abcDriver'; the jar is then scanned for a class whose
        // dotted name equals the guess ignoring case, and that exact spelling is returned.
        String jarName = Paths.get( jarPath ).getFileName().toString();
        logger.trace("getClassName('" + jarPath + "')");
        logger.trace("jarName: '" + jarName + "'");

        if (jarName.startsWith("cdata.jdbc.") && jarName.endsWith(".jar")) {
            // Find the class name based on the jar name
            String vendor = jarName.substring(11, jarName.length() - 4); // Skip to the vendor name
            String className = jarName.substring(0, jarName.length() - 3) + vendor+"Driver";
            logger.trace("vendor: '" + vendor + "'");
            logger.trace("className: '" + className + "'");

            // Look for the class in the jar file to get the exact case of its name
            try (JarFile jarFile = new JarFile( jarPath )) {
                Enumeration<JarEntry> e = jarFile.entries();
                while (e.hasMoreElements()) {
                    JarEntry jarEntry = e.nextElement();
                    String fullName = jarEntry.getName();
                    logger.trace( "fullName: '" + fullName + "'" );

                    if (fullName.endsWith(".class")) {
                        String c = fullName.replace("/", ".");
                        // 'a/b/C.class' becomes 'a.b.C'; the 6 characters cut off are '.class'.
                        c = c.substring(0, c.length() - 6);
                        logger.trace( "c: '" + c + "'" );

                        if (c.equalsIgnoreCase(className)) {
                            className = c;
                            break;
                        }
                        else {
                            logger.trace( "didn't match" );
                        }
                    }
                }
            }

            // When no class in the jar matches, the guessed spelling is returned anyway.
            return className;
        }

        return ""; // We will use the user specified class name instead
    }

    /**
     * Returns null when no URL string is available or any step throws, and main then enables auto
     * discovery; a string holding only the head entry gives an empty list.
     */
    static WorkerList getWorkerList( GPUdb dataConnection, Map<String, String> requestParams )
    {
        WorkerList workerList = null;

        try {
            // Check if the worker cluster URLs have been passed in
            String propertyVal = requestParams.get("worker_http_server_urls_private");

            // The worker_http_server_urls_private parameter wins; only without it are server
            // properties read.
            if (propertyVal == null) {
                logger.trace("Trying to get worker url's using show system properties");
                ShowSystemPropertiesResponse showSystemPropertiesResponse = dataConnection.showSystemProperties( new HashMap<>() );
                String privateUrls = showSystemPropertiesResponse.getPropertyMap().get( "conf.worker_http_server_urls_private" );
                String internalPorts = showSystemPropertiesResponse.getPropertyMap().get( "conf.worker_http_server_ports" );
                String externalAuthEnabled = showSystemPropertiesResponse.getPropertyMap().get( "conf.enable_external_authentication" );

                if ( (externalAuthEnabled != null)
                      && externalAuthEnabled.equalsIgnoreCase("TRUE")
                      && (privateUrls != null)
                      && !privateUrls.isEmpty()
                      && (internalPorts != null)
                      && !internalPorts.isEmpty())
                {
                    logger.trace("Trying locally generated ip");
                    String[] urlLists = privateUrls.split(";");
                    String[] ports = internalPorts.split(";");
                    logger.trace("Lengths of locally generated ip lists:" + urlLists.length + " " + ports.length);

                    String newPropertyVal = "";

                    if ( (urlLists.length > 0) && (urlLists.length == ports.length) ) {
                        for (int i = 0; i < urlLists.length; i++) {
                            String url = urlLists[i];

                            if (i > 0) {
                                newPropertyVal += ";";
                            }

                            int index = url.lastIndexOf(':');
                            newPropertyVal += url.substring(0, index + 1) + ports[i];
                        }

                        if (newPropertyVal != null && !newPropertyVal.isEmpty()) {
                            logger.trace("Using locally generated ip address list:" + newPropertyVal);
                            propertyVal = newPropertyVal;
                        }
                    }
                }
                else {
                    logger.trace("externalAuthEnabled: " + ((externalAuthEnabled == null) ? "NULL" : externalAuthEnabled));
                    logger.trace("privateUrls: " + ((privateUrls == null) ? "NULL" : privateUrls));
                    logger.trace("internalPorts: " + ((internalPorts == null) ? "NULL" : internalPorts));
                }
            }

            if( propertyVal != null && !propertyVal.isEmpty() ) {
                // Entry 0 is the head node and is skipped. Each later ';' entry is one worker,
                // whose ','-separated URLs are all added in order, and an empty entry adds null.
                String[] urlLists = propertyVal.split( ";" ); // the first entry is the head node info;
                // the next  entries are the workers
                workerList = new WorkerList();

                for (int i = 1; i < urlLists.length; i++) {
                    if( !urlLists[i].isEmpty() ) {
                        String[] urls = urlLists[i].split(",");
                        for (int j = 0; j < urls.length; j++) {
                            String urlString = urls[j];
                            try {
                                URL url = new URL( urlString );
                                workerList.add(url);
                            }
                            catch (MalformedURLException malformedUrlException) {
                                // A malformed URL stops the parsing, and the outer catch turns it
                                // into a null result.
                                throw new GPUdbException( malformedUrlException.getMessage(), malformedUrlException );
                            }
                        }
                    }
                    else {
                        // null entry means that the worker doesn't have its own IP
                        workerList.add(null);
                    }
                }
            }
        }
        catch (Exception e) {
            logger.warn( e.getMessage() );
            workerList = null;
        }

        return workerList;
    }
}
