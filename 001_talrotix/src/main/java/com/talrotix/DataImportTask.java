/*
 * Copies rows from a remote database, read over JDBC, into a target table through a BulkInserter.
 * call() runs each query in turn on a fresh connection, with auto-commit off and read-only mode on
 * where the driver allows. It streams the result set forward with the configured fetch size,
 * converts each row into a GenericRecord of the target type through insertRecord, and hands full
 * batches to the bulk inserter. A row that fails conversion either aborts the task or is counted
 * as bad, and when a bad-record table is configured it is also written there through
 * insertBadRecord, within a shared remaining allowance. Errors the bulk inserter reports are added
 * to the bad count, and totals across all queries come back in a TaskResult.
 */
package com.talrotix;

import com.gpudb.BulkInserter;
import com.gpudb.GPUdb;
import com.gpudb.GPUdbException;
import com.gpudb.GenericRecord;
import com.gpudb.Type;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.sql.Connection;
import java.sql.Date;
import java.sql.ResultSet;
import java.sql.Statement;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.commons.codec.binary.Hex;
import org.apache.commons.lang3.math.NumberUtils;
import org.apache.logging.log4j.Logger;
import org.locationtech.jts.geom.Geometry;
import org.locationtech.jts.io.ParseException;
import org.locationtech.jts.io.WKBReader;
import org.locationtech.jts.io.WKTReader;

public class DataImportTask implements Callable<DataImportTask.TaskResult> {
    /**
     * Run in list order, each on its own connection; the row and bad-row totals add up across all
     * of them.
     */
    List<String> queries;
    /**
     * Sets both the number of converted records handed to the bulk inserter at once and how often,
     * in rows read, its errors are collected.
     */
    int batchSize;
    int fetchSize;
    String typeId;
    boolean isDryRun;
    boolean abortMode;
    Logger logger;
    String targetTableName;
    String badRecordTableName;
    GPUdb gpudbConn;
    /**
     * Replaced for each query and closed in that query's finally block.
     */
    Connection jdbcConn;
    Type targetTableType;
    Type badRecordType;
    Map<String, String> requestParams;
    BulkInserter<GenericRecord> bulkInserter;
    BulkInserter<GenericRecord> badRecordBulkInserter;
    /**
     * Shared allowance of bad-record rows; each write takes one, and null means no limit.
     */
    AtomicLong badRecordsRemaining;
    int rankNumber;
    int tomNumber;
    /**
     * Taken from the query_id constructor argument and reported as the query id in the TaskResult.
     */
    int threadId;

    DataImportTask(Logger logger, GPUdb gpudbConn, int rankNumber, int tomNumber,
                   List<String> queries, int query_id,
                   Type targetTableType, Type badRecordType,
                   int fetchSize, int batchSize,
                   String typeId,
                   String targetTableName, String badRecordTableName,
                   boolean isDryRun,
                   boolean abortMode,
                   BulkInserter<GenericRecord> bulkInserter,
                   BulkInserter<GenericRecord> badRecordBulkInserter,
                   AtomicLong badRecordsRemaining,
                   Map<String, String> requestParams) {
        this.queries = queries;
        this.threadId = query_id;
        this.batchSize = batchSize;
        this.fetchSize = fetchSize;
        this.isDryRun = isDryRun;
        this.abortMode = abortMode;
        this.typeId = typeId;
        this.logger = logger;
        this.targetTableName = targetTableName;
        this.badRecordTableName = badRecordTableName;
        this.requestParams = requestParams;
        this.gpudbConn = gpudbConn;
        this.targetTableType = targetTableType;
        this.badRecordType = badRecordType;
        this.bulkInserter = bulkInserter;
        this.badRecordBulkInserter = badRecordBulkInserter;
        this.badRecordsRemaining = badRecordsRemaining;
        this.rankNumber = rankNumber;
        this.tomNumber = tomNumber;
    }

    /**
     * Fills each target slot i - 1 from result column i, so the query's column order must match
     * the target type's order; call() checks only that the counts are equal. A null source gives a
     * null slot. Any conversion exception propagates to call(), where the row is treated as bad or
     * aborts the task.
     */
    private void insertRecord(ResultSet rs, GenericRecord record, String productName) throws Exception {
        int i;
        Type.Column.ColumnType columnType;
        Object sourceValue;
        Object convertedValue;
        boolean valueInserted;

        for (i = 1; i <= rs.getMetaData().getColumnCount(); i++) {
            columnType = record.getType().getColumn(i - 1).getColumnType();
            sourceValue = rs.getObject(i);
            convertedValue = null;
            valueInserted = false;

            if (sourceValue == null) {
                record.put(i - 1, null);
                continue;
            }

            switch (columnType) {
                case INTEGER:
                case INT8:
                case INT16:
                case BOOLEAN:
                    // A BigDecimal must be a whole number (12.0 gives 12, while 12.5 throws
                    // ArithmeticException), a Boolean becomes 1 or 0, and anything else is parsed
                    // from its text, so "7" works and "7.0" throws NumberFormatException.
                    if (sourceValue instanceof BigDecimal)
                        convertedValue = ((BigDecimal) sourceValue).intValueExact();
                    else if (sourceValue instanceof Boolean)
                        // Boolean is stored as integer
                        convertedValue = ((boolean) sourceValue) ? 1 : 0;
                    else
                        convertedValue = Integer.parseInt(sourceValue.toString());
                    break;

                case LONG:
                    if (sourceValue instanceof BigDecimal)
                        convertedValue = ((BigDecimal) sourceValue).longValueExact();
                    else if (sourceValue instanceof Boolean)
                        // Boolean is stored as integer
                        convertedValue = ((boolean) sourceValue) ? 1 : 0;
                    else
                        convertedValue = Long.parseLong(sourceValue.toString());
                    break;

                case FLOAT:
                    // Unlike the integer branches, BigDecimal values are rounded to the nearest
                    // float rather than required to be exact.
                    if (sourceValue instanceof BigDecimal)
                        convertedValue = ((BigDecimal) sourceValue).floatValue();
                    else if (sourceValue instanceof Boolean)
                        // Boolean is stored as integer
                        convertedValue = ((boolean) sourceValue) ? 1 : 0;
                    else
                        convertedValue = Float.parseFloat(sourceValue.toString());
                    break;

                case DOUBLE:
                    if (sourceValue instanceof BigDecimal)
                        convertedValue = ((BigDecimal) sourceValue).doubleValue();
                    else if (sourceValue instanceof Boolean)
                        // Boolean is stored as integer
                        convertedValue = ((boolean) sourceValue) ? 1 : 0;
                    else
                        convertedValue = Double.parseDouble(sourceValue.toString());
                    break;

                case ARRAY:
                    // Only SQL ARRAY source columns take this path; the value is stored under the
                    // source column's name. Any other source type leaves convertedValue null and
                    // falls through to the getObject step at the end.
                    if (rs.getMetaData().getColumnType(i) == Types.ARRAY) {
                        record.putArray(rs.getMetaData().getColumnName(i), rs.getArray(i).getArray());
                        valueInserted = true;
                    }
                    break;

                case VECTOR:
                    if (rs.getMetaData().getColumnType(i) == Types.ARRAY) {
                        record.putVector(rs.getMetaData().getColumnName(i), rs.getArray(i).getArray());
                        valueInserted = true;
                    }
                    break;

                case BYTES:
                case WKB:
                    byte[] buff = null;
                    // The bytes come from the source in one of several ways. Binary types are read
                    // directly and BLOBs are read whole. A BigDecimal becomes the big-endian
                    // two's-complement bytes of its integer part, so 12.5 becomes 12, which is
                    // 0x0C. Strings follow the prefix rules below; any other source type leaves
                    // buff null.
                    if ((rs.getMetaData().getColumnType(i) == Types.VARBINARY) ||
                            (rs.getMetaData().getColumnType(i) == Types.BINARY))
                        buff = rs.getBytes(i);
                    // blob columns
                    else if (rs.getMetaData().getColumnType(i) == Types.BLOB) {
                        // Blob positions start at 1, and the length is narrowed to int, so the
                        // whole blob is read in one call.
                        int blobLength = (int) rs.getBlob(i).length();
                        buff = rs.getBlob(i).getBytes(1, blobLength);
                    } else if (sourceValue instanceof BigDecimal) {
                        BigInteger bigInt = ((BigDecimal) sourceValue).toBigInteger();
                        buff = bigInt.toByteArray();

                    } else if (sourceValue instanceof String) {
                        // Hex encoded byte data may come as a string prefixed with "x'" or "0x".
                        // Remove these prefixes and hex decode the rest.
                        if (((String) sourceValue).toLowerCase().startsWith("x'")) {
                            // The x'...' form drops the two-character prefix and the closing
                            // quote. For example, "x'0A1B'" becomes "0A1B", which decodes to the
                            // bytes 0x0A and 0x1B. Odd-length or non-hex text throws.
                            buff = Hex.decodeHex(((String) sourceValue).substring(2, ((String) sourceValue).length() - 1));
                        } else if (((String) sourceValue).toLowerCase().startsWith("0x")) {
                            buff = Hex.decodeHex(((String) sourceValue).substring(2));
                        }
                        // Numeric strings are interpreted as decimals,
                        // any other string is taken as its raw bytes
                        else if (NumberUtils.isParsable((String) sourceValue)) {
                            BigDecimal bd = new BigDecimal((String) sourceValue);
                            // A numeric string keeps its unscaled digits, so "12.5" becomes 125,
                            // stored as the single byte 0x7D.
                            BigInteger bi = bd.unscaledValue();
                            buff = bi.toByteArray();
                        } else {
                            // getBytes uses the platform's default charset.
                            buff = ((String) sourceValue).getBytes();
                        }
                    }
                    if (buff != null)
                        convertedValue = ByteBuffer.wrap(buff);

                    break;

                case TIMESTAMP:
                    // All three source forms end up as epoch milliseconds in a Long; text must
                    // parse as a whole number.
                    if (sourceValue instanceof Timestamp)
                        convertedValue = ((Timestamp) sourceValue).getTime();
                    else if (sourceValue instanceof Date)
                        convertedValue = ((Date) sourceValue).getTime();
                    else if (sourceValue instanceof Long)
                        convertedValue = sourceValue;
                    else
                        convertedValue = Long.parseLong(String.valueOf(sourceValue));
                    break;

                case DATETIME:
                    // The value is stored as Timestamp text in the form yyyy-mm-dd hh:mm:ss.f,
                    // read through the typed getter rather than the raw object.
                    convertedValue = rs.getTimestamp(i).toString();
                    break;

                case DATE:
                    convertedValue = rs.getDate(i).toString();
                    break;

                case TIME:
                    convertedValue = rs.getTime(i).toString();
                    break;

                case DECIMAL:
                    // Passing the value through BigDecimal rejects non-numeric text with
                    // NumberFormatException before it is stored as a string.
                    convertedValue = new BigDecimal(String.valueOf(sourceValue));
                    convertedValue = String.valueOf(convertedValue);
                    break;

                case ULONG:
                    // Accepts 0 through 18446744073709551615 and keeps the value as unsigned text.
                    // That top value parses to -1 as a signed long and prints back unchanged,
                    // while negative or larger text throws.
                    long parsed = Long.parseUnsignedLong(String.valueOf(sourceValue));
                    convertedValue = Long.toUnsignedString(parsed);
                    break;

                case WKT:
                    // Byte arrays are read as WKB and stored as WKT text. PostgreSQL geometry
                    // columns arrive as hex WKB, which is decoded to bytes first.
                    if (sourceValue instanceof byte[]) {
                        try {
                            WKBReader bytesReader = new WKBReader();
                            Geometry geom = bytesReader.read((byte[]) sourceValue);
                            convertedValue = geom.toText();
                        } catch (ParseException e) {
                            throw new RuntimeException("Invalid WKB value, WKB parse failed with error: " + e.getMessage());
                        }
                    }
                    //geometry type column in postgis
                    else if ((rs.getMetaData().getColumnTypeName(i).equalsIgnoreCase("geometry")) && (productName.equalsIgnoreCase("PostgreSQL"))) {
                        try {
                            logger.debug("entered geometry conversion");
                            WKBReader hexReader = new WKBReader();
                            byte[] aux = WKBReader.hexToBytes(sourceValue.toString());
                            Geometry geom = hexReader.read(aux);
                            convertedValue = geom.toText();
                        } catch (ParseException e) {
                            throw new RuntimeException("Invalid geometry type value, geometry data parse failed with error: " + e.getMessage());
                        }
                    }

                    // String values, and values no branch above converted, must parse as WKT and
                    // are stored as the original value.
                    if (sourceValue instanceof String || convertedValue == null) {
                        WKTReader wktReader = new WKTReader();
                        try {
                            wktReader.read(sourceValue.toString());
                            convertedValue = sourceValue;
                        } catch (Exception e) {
                            throw new RuntimeException("Invalid WKT value, WKT parse failed with error:" + e.getMessage());
                        }
                    }
                    break;

                default:
                    // Any other target type takes the source value's string form.
                    convertedValue = String.valueOf(sourceValue);
                    break;
            }

            // For columns still unset, the driver is asked to convert the value to the target
            // column's Java class. This is how, for example, an ARRAY target whose source is not a
            // SQL ARRAY gets filled.
            if (!valueInserted) {
                if (convertedValue == null) {
                    Class clazz = record.getType().getColumn(i - 1).getType();
                    convertedValue = rs.getObject(i, clazz);
                }
                record.put(i - 1, convertedValue);
            }
        }
    }

    /**
     * Fills the bad-record row by position, so the put order must match badRecordType's column
     * order. rowCnt is the row's 0-based position in the current query's result, and the uuid
     * request parameter ties the row to this request.
     */
    private void insertBadRecord(Type badRecordType, int rankNumber, int tomNumber, int rowCnt,
                                 String targetTableName, String query, String errorMessage, String randomUUID,
                                 BulkInserter<GenericRecord> badRecordBulkInserter) throws Exception{
        logger.debug("Entering preparing bad record insertion: ");
        GenericRecord record = new GenericRecord(badRecordType);
        record.put(0, rankNumber);
        record.put(1, tomNumber);
        record.put(2, (long) rowCnt);
        record.put(3, 0);
        record.put(4, targetTableName);
        record.put(5, ("Error encountered for row number " + rowCnt + " with query: " + query));
        record.put(6, errorMessage);
        record.put(7, randomUUID);
        record.put(8, System.currentTimeMillis());
        badRecordBulkInserter.insert(record);
    }

    /**
     * Processes the queries in order. An exception in any query ends the task and is rethrown, and
     * totals from queries that already finished are not returned.
     */
    @Override
    public TaskResult call() throws Exception {

        long totalRowCnt = 0, totalBadRecordCnt = 0;
        Statement selectStmt;
        ResultSet rs = null;
        int queryId = 0;
        int rowCnt, badRecordCnt;
        long startTimestamp = System.currentTimeMillis();
        String productName = "";

        for(String query : queries) {
            // The same uuid is stamped on every bad record this request writes.
            String randomUUID = requestParams.get("uuid");
            logger.trace("Executing query " + query + " at rank: " + rankNumber + " and tom: " + tomNumber);
            selectStmt = null;
            rs = null;

            try {
                // Some JDBC drivers don't support disabling the auto-commit flag,
                // so a failure there is only logged.
                List<String> filesToClear = new ArrayList<>();
                // Each query gets its own connection, which the finally block below closes.
                jdbcConn = GenericJdbcConnector.createJdbcConnection(this.gpudbConn, requestParams, filesToClear);
                try {
                    this.jdbcConn.setAutoCommit(false);
                } catch (Exception exception) {
                    logger.warn("Disabling auto-commit failed with error: " + exception.getMessage() + ", using autocommit for query");
                }

                try {
                    // Read-only mode is requested only as a hint; if the driver refuses, the
                    // failure is logged and the query still runs.
                    this.jdbcConn.setReadOnly(true);
                } catch (Exception exception) {
                    logger.warn("Enabling read only mode failed with error: " + exception.getMessage());
                }

                // The product name lets insertRecord recognise PostgreSQL geometry columns.
                productName = this.jdbcConn.getMetaData().getDatabaseProductName();
                // Create the select statement and execute the select query
                selectStmt = this.jdbcConn.createStatement();
                selectStmt.setFetchDirection(ResultSet.FETCH_FORWARD);
                // The fetch size tells the driver how many rows to pull per round trip while the
                // result is read forward.
                selectStmt.setFetchSize(this.fetchSize);

                rs = selectStmt.executeQuery(query);
                rowCnt = 0;
                badRecordCnt = 0;

                // Calling next() first positions the cursor on the first row, which the do-while
                // then processes. An empty result skips both the column check and the insert loop.
                if (!rs.next()) {
                    logger.warn("Result set is empty");
                } else {
                    // The check is skipped in dry run, where records are converted but never kept.
                    if (!isDryRun && rs.getMetaData().getColumnCount() != targetTableType.getColumnCount())
                        throw new RuntimeException("Source(" + rs.getMetaData().getColumnCount() + ") and Target(" + targetTableType.getColumnCount() + ") columns list sizes do not match");

                    // Start inserting records
                    List<GenericRecord> currentBatchRecords = new ArrayList<>();
                    do {
                        try {
                            // A fresh record per row means a failed conversion cannot leave
                            // partial values in a record that is later inserted.
                            GenericRecord record = new GenericRecord(targetTableType);
                            this.insertRecord(rs, record, productName);
                            if (!isDryRun) {
                                currentBatchRecords.add(record);
                            }
                        } catch (Exception exception) {
                            // In abort mode the first conversion failure reaches the outer catch
                            // and ends the whole task.
                            if (this.abortMode)
                                throw exception;

                            // Failures while writing the bad record are only logged, so the load
                            // continues. Each bad record takes one from the remaining count (null
                            // is unlimited); past it the row is handled as without a table.
                            if (badRecordTableName != null && !badRecordTableName.isEmpty() && !isDryRun
                                    && (badRecordsRemaining == null || badRecordsRemaining.getAndDecrement() > 0)) {
                                try {
                                    this.insertBadRecord(badRecordType, rankNumber, tomNumber, rowCnt, targetTableName,
                                            query, exception.getMessage(), randomUUID, badRecordBulkInserter);
                                } catch (Exception innerException) {
                                    innerException.printStackTrace();
                                    logger.warn("Error encountered while inserting bad record: " + innerException.getMessage());
                                }
                            } else {
                                // Without a usable bad-record table, only the first 100 failures
                                // of this query are logged, and one stack trace is printed when
                                // the count is 1.
                                if(badRecordCnt < 100)
                                    logger.warn("Record insertion failed with error : " + exception.getMessage());

                                if(badRecordCnt == 1)
                                    exception.printStackTrace();
                            }

                            // The bad count includes rows written to the bad-record table as well
                            // as rows only logged.
                            badRecordCnt++;
                        }

                        // Every row read is counted, good or bad, so the row numbers passed to
                        // insertBadRecord are positions in this query's result.
                        rowCnt++;

                        // Only converted records fill the list. For example, with batchSize 1000
                        // and some failed rows, more than 1000 rows are read before a flush.
                        if(currentBatchRecords.size() == this.batchSize) {
                            this.bulkInserter.insert(currentBatchRecords);
                            currentBatchRecords.clear();
                        }

                        // Bulk inserter errors are collected every batchSize rows read,
                        // independent of the list flush, and never in dry run.
                        if ((rowCnt % this.batchSize == 0) && (!isDryRun)) {
                            List<BulkInserter.InsertException> errors = this.bulkInserter.getErrors();
                            int error_index = 0;
                            logger.debug("Size of bulk inserter errors: " + errors.size());
                            for (BulkInserter.InsertException error: errors) {
                                // The 100-message log limit counts bad rows seen so far plus
                                // errors already logged in this pass.
                                if((badRecordCnt + error_index) < 100)
                                    logger.warn("Skipping a record due to error: " + error.getMessage());

                                if (this.abortMode)
                                    throw new GPUdbException("Skipping a record due to error: " + error.getMessage());

                                error_index++;
                            }
                            badRecordCnt += errors.size();
                        }
                    } while (rs.next());

                    // This sends the last partial list, which is left over when the count of
                    // converted records is not a multiple of batchSize.
                    if (currentBatchRecords != null && !currentBatchRecords.isEmpty()) {
                        this.bulkInserter.insert(currentBatchRecords);
                        currentBatchRecords.clear();
                    }
                }

                // Totals are added only once a query finishes without an exception.
                totalRowCnt += rowCnt;
                totalBadRecordCnt += badRecordCnt;
            } catch (Exception exception) {
                // The stack trace is printed only at debug level; the exception is rethrown either
                // way.
                if (logger.isDebugEnabled())
                    exception.printStackTrace();
                throw exception;
            } finally {
                // The result set, statement and connection are closed in reverse order of opening,
                // each in its own try, so one failed close neither skips the others nor replaces
                // the exception being thrown.
                try {
                    if (rs != null)
                        rs.close();
                } catch (Exception exception) {
                    logger.error("Error while closing jdbc resultset handle: " + exception.getMessage());
                }

                try {
                    if (selectStmt != null)
                        selectStmt.close();
                } catch (Exception exception) {
                    logger.error("Error while closing jdbc statement handle: " + exception.getMessage());
                }

                try {
                    if (this.jdbcConn != null)
                        this.jdbcConn.close();
                } catch (Exception exception) {
                    logger.error("Error while closing jdbc connection handle: " + exception.getMessage());
                }
            }
            queryId++;
        }

        long endTimestamp = System.currentTimeMillis();
        // rowsInserted receives the count of all rows read, including bad ones, and the errors
        // list is always empty here.
        return new TaskResult(this.threadId, startTimestamp, endTimestamp, totalRowCnt, totalBadRecordCnt,
                new ArrayList<>());
    }


    /**
     * Timestamps are in milliseconds from System.currentTimeMillis. The constructor takes the query
     * id, the two timestamps, then rowsInserted, then rowsSkipped.
     */
    public static final class TaskResult {
        /**
         * The meaning depends on the producer. Export reports rows written, with inserted plus
         * skipped equal to rows queued. Import reports rows read, with skipped as its bad-row
         * count.
         */
        long rowsInserted;
        long rowsSkipped;
        int query_id;
        long startTimestamp;
        long endTimestamp;
        /**
         * Export fills this with up to 100 batch messages; import always passes an empty list.
         */
        List<String> errors;


        TaskResult(int query_id, long startTimestamp, long endTimestamp, long rowsInserted, long rowsSkipped,
                   List<String> errors) {
            this.query_id = query_id;
            this.rowsInserted = rowsInserted;
            this.rowsSkipped = rowsSkipped;
            this.startTimestamp = startTimestamp;
            this.endTimestamp = endTimestamp;
            this.errors = errors;
        }
    }

}
