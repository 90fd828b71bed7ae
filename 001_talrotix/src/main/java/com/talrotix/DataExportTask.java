/*
 * Writes a slice of rows from the first input table of the procedure data into a remote database
 * through a JDBC prepared statement. call() opens a connection through GenericJdbcConnector using
 * the request parameters, walks rows startIndex to endIndex, binds each column value to the
 * statement parameter at the same position according to its column type, and queues the row in a
 * JDBC batch. Every batch_size rows, and once more for any remainder, executeBatch runs the batch
 * and commits when auto-commit is off. The result reports inserted rows, counts the rest as
 * skipped, and carries up to 100 batch error messages.
 */
package com.talrotix;

import com.gpudb.GPUdb;

import java.math.BigDecimal;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.sql.Connection;
import java.sql.Date;
import java.sql.ParameterMetaData;
import java.sql.PreparedStatement;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.apache.logging.log4j.Logger;

public class DataExportTask implements Callable<DataImportTask.TaskResult> {
    Logger logger;
    GPUdb gpudbConn;
    int rankNumber;
    int tomNumber;
    int queryId;
    /**
     * Row bounds into the input table, both inclusive; call() also stops at the table's size.
     */
    long startIndex;
    long endIndex;
    Map<String, String> requestParams;
    String query;
    /**
     * Filled only by executeBatch, held to at most 100 messages, and handed back in the
     * TaskResult.
     */
    List<String> errorsList;


    DataExportTask(Logger logger,
                   GPUdb gpudbConn,
                   int rankNumber, int tomNumber,
                   String query, int queryId,
                   long startIndex, long endIndex,
                   Map<String, String> requestParams) {
        this.query = query;
        this.startIndex = startIndex;
        this.endIndex = endIndex;
        this.logger = logger;
        this.requestParams = requestParams;
        this.gpudbConn = gpudbConn;
        this.rankNumber = rankNumber;
        this.tomNumber = tomNumber;
        this.queryId = queryId;
        this.errorsList = new ArrayList<>();
    }


    /**
     * Returns an array whose sum is the number of rows this batch inserted. For example, three
     * queued rows that the driver reports as SUCCESS_NO_INFO become [1, 1, 1], which sums to 3.
     */
    private int[] executeBatch(Connection conn, PreparedStatement stmt, boolean autoCommitEnabled) {
        int[] row_counts;
        try {
            row_counts = stmt.executeBatch();
            // A driver that reports success without a row count has inserted that row
            for (int n = 0; n < row_counts.length; n++) {
                if (row_counts[n] == Statement.SUCCESS_NO_INFO) {
                    row_counts[n] = 1;
                }
            }
            // autoCommitEnabled is false only when call() managed to turn auto-commit off;
            // otherwise the driver has already committed each statement, so neither commit nor
            // rollback is attempted.
            if (!autoCommitEnabled) {
                logger.debug("doing commit of batch.. ");
                conn.commit();
            }
        } catch (Exception exception) {
            logger.info("Got exception: " + exception.getMessage());
            // The size check keeps the list at no more than 100 messages however many batches
            // fail.
            if(errorsList.size() < 100)
                errorsList.add(exception.getMessage());
            try {
                if (!autoCommitEnabled) {
                    logger.debug("Rolling back " + exception.getMessage());
                    // Rolling back discards any rows the failed batch did write, so with
                    // transactions in use a batch lands entirely or not at all.
                    conn.rollback();
                }
            } catch (Exception exception1) {
                logger.info("Error while rolling back batch inserts ");
            }
            // A single zero entry makes the whole batch count as skipped. A failed batch of 3 rows
            // sums to 0 here, so call() reports those 3 rows as skipped (total minus inserted).
            row_counts = new int[1];
        }
        return row_counts;
    }

    /**
     * Runs the export for this task's row range and returns the counts. Any exception other than a
     * batch failure ends the whole call and is rethrown to the caller.
     */
    @Override
    public DataImportTask.TaskResult call() throws Exception {

        logger.trace("Received export request ");
        // The statement text comes from the remote_query request parameter. It must have one
        // placeholder per input column, in column order, because column j is bound to parameter j
        // + 1.
        String query = this.requestParams.get("remote_query");
        ProcData procData = ProcData.get();
        // Starts as true, so if disabling auto-commit fails, executeBatch skips both commit and
        // rollback.
        boolean autoCommitEnabled = true;
        long insertedRowCount = 0;
        // The row, column and parameter indices are declared outside the try so the catch block
        // can log where binding failed.
        long i = 0; // iterate over rows
        int j = 0;  // iterate over columns
        int k = 0;  // iterate over parameters

        // createJdbcConnection records in this list any files it creates; the finally block
        // removes them whether call() succeeds or throws.
        List<String> filesToClear = new ArrayList<>();
        long startTimestamp = System.currentTimeMillis();
        // Try-with-resources closes the statement and then the connection on every exit path,
        // including the rethrow in the catch.
        try (Connection conn = GenericJdbcConnector.createJdbcConnection(this.gpudbConn, requestParams,
                filesToClear);
             PreparedStatement stmt = conn.prepareStatement(query)) {

            // The parameter metadata supplies the SQL type that setNull needs for null cells.
            ParameterMetaData parameterMetaData = stmt.getParameterMetaData();
            if (parameterMetaData == null) {
                throw new RuntimeException("JDBC Driver does not support parameter metadata or given statement does not have parameters");
            }

            try {
                // The flag is set to false only after setAutoCommit succeeds, so it always
                // reflects the connection's real mode.
                conn.setAutoCommit(false);
                autoCommitEnabled = false;
            } catch (Exception exception) {
                logger.warn("Disabling auto-commit failed with error: " + exception.getMessage() +
                        ", using autocommit for inserts");
            }

            long inputRowsSize = procData.getInputData().getTable(0).getSize();
            List<ProcData.InputColumn> inputColumns = procData.getInputData().getTable(0).getColumns();
            int columnsCount = inputColumns.size();
            long currentBatchRecords = 0;
            long totalNumberOfRecords = 0;
            // batch_size must parse as an int, otherwise parseInt throws and the call ends. A
            // value of 0 makes the modulo in the batch check throw ArithmeticException.
            int batchSize = requestParams.get("batch_size") != null ? Integer.parseInt(requestParams.get("batch_size")) :
                    200000;

            // The range is inclusive. With startIndex 0 and endIndex 9, ten rows are read; if the
            // table holds only 7 rows, the check below stops the loop at i = 7.
            for (i = startIndex; i <= endIndex; i++) {

                // Stop once the end of the input table is reached
                if (i >= inputRowsSize)
                    break;

                for (j = 0; j < columnsCount; j++) {

                    // The parameters index in jdbc start from 1
                    k = j + 1;
                    // A null cell is bound as SQL NULL of the parameter's declared type, whatever
                    // the column type.
                    if (inputColumns.get(j).isNull(i)) {
                        stmt.setNull(k, parameterMetaData.getParameterType(k));
                        continue;
                    }

                    // Match each columns type with corresponding JDBC setter for prepared statement
                    switch (inputColumns
                            .get(j)
                            .getType()) {
                        case BOOLEAN:
                            stmt.setBoolean(k,
                                    inputColumns
                                            .get(j)
                                            .getBoolean(i));
                            break;
                        case INT:
                            stmt.setInt(k,
                                    inputColumns
                                            .get(j)
                                            .getInt(i));
                            break;
                        case DOUBLE:
                            stmt.setDouble(k,
                                    inputColumns
                                            .get(j)
                                            .getDouble(i));
                            break;
                        case FLOAT:
                            stmt.setFloat(k,
                                    inputColumns
                                            .get(j)
                                            .getFloat(i));
                            break;
                        case LONG:
                        // TIMESTAMP columns are bound as their raw long value, not converted to
                        // java.sql.Timestamp.
                        case TIMESTAMP:
                            stmt.setLong(k,
                                    inputColumns
                                            .get(j)
                                            .getLong(i));
                            break;
                        case ULONG:
                            // Unsigned long may exceed the signed range,
                            // so convert it to BigDecimal which is
                            // arbitrary precision.
                            stmt.setBigDecimal(k,
                                    new BigDecimal(inputColumns
                                            .get(j)
                                            .getBigInteger(i)));
                            break;
                        case DECIMAL:
                        case DECIMAL12:
                            stmt.setBigDecimal(k,
                                    inputColumns
                                            .get(j)
                                            .getBigDecimal(i));
                            break;
                        // The column's text form must match Date.valueOf's yyyy-[m]m-[d]d pattern;
                        // otherwise IllegalArgumentException ends the whole call.
                        case DATE:
                            stmt.setDate(k,
                                    Date.valueOf(inputColumns
                                            .get(j)
                                            .toString(i)));
                            break;
                        case TIME:
                            stmt.setString(k,
                                    inputColumns
                                            .get(j)
                                            .toString(i));
                            break;
                        // Timestamp.valueOf expects the text form yyyy-[m]m-[d]d hh:mm:ss[.f...];
                        // any other form throws and ends the call.
                        case DATETIME:
                            stmt.setTimestamp(k,
                                    Timestamp.valueOf(inputColumns
                                            .get(j)
                                            .toString(i)));
                            break;
                        case CHAR1:
                        case CHAR2:
                        case CHAR4:
                        case CHAR8:
                        case CHAR16:
                        case CHAR32:
                        case CHAR64:
                        case CHAR128:
                        case CHAR256:
                            stmt.setString(k,
                                    inputColumns
                                            .get(j)
                                            .getChar(i));
                            break;
                        case STRING:
                        case JSON:
                        case ARRAY:
                            stmt.setString(k, inputColumns
                                    .get(j)
                                    .getVarString(i));
                            break;
                        case UUID:
                            stmt.setObject(k,
                                    inputColumns
                                        .get(j)
                                        .getUUID(i));
                            break;
                        case VECTOR : //vector - returns a byte array of floats
                            byte[] bytes = inputColumns
                                    .get(j)
                                    .getVarBytes(i);
                            // The bytes are read as floats in the platform's native byte order.
                            // For example, 12 bytes give 3 floats, bound as text such as "[1.0,
                            // 2.0, 3.0]"; leftover bytes fewer than four are dropped by the
                            // integer division.
                            int numFloats = bytes.length / Float.BYTES;
                            ByteBuffer buffer = ByteBuffer.wrap(bytes);
                            buffer.order(ByteOrder.nativeOrder());
                            float[] result = new float[numFloats];
                            for (int x = 0; x < numFloats; x++) {
                                result[x] = buffer.getFloat();
                                logger.info("Float value: " + result[x]);
                            }
                            stmt.setString(k, Arrays.toString(result));
                            break;
                        case INT8:
                            stmt.setByte(k,
                                    inputColumns
                                            .get(j)
                                            .getByte(i));
                            break;
                        case INT16:
                            stmt.setShort(k,
                                    inputColumns
                                            .get(j)
                                            .getShort(i));
                            break;
                        case BYTES:
                            stmt.setBytes(k, inputColumns
                                    .get(j)
                                    .getVarBytes(i));
                            break;
                        // An unmapped column type ends the whole call rather than skipping the
                        // row.
                        default:
                            throw new IllegalStateException("Invalid data type");
                    }

                }

                // The row is only queued here; nothing reaches the database until executeBatch
                // runs.
                stmt.addBatch();

                totalNumberOfRecords++;
                // currentBatchRecords counts rows queued since the last flush. With batchSize 3
                // and seven rows, batches run after rows 3 and 6, and row 7 is sent by the
                // remainder flush after the loop.
                currentBatchRecords++;

                // Execute the batch if the current batch size is equal to batch size
                if (currentBatchRecords % batchSize == 0) {
                    // Execute inserts in the batch
                    int [] status_counts =this.executeBatch(conn, stmt, autoCommitEnabled);
                    insertedRowCount += Arrays.stream(status_counts).sum();
                    // The counter is reset so the next batch is measured from zero.
                    currentBatchRecords = 0;
                }
            }

            // This sends the final partial batch; when the row count is an exact multiple of
            // batchSize, the counter is 0 here and nothing runs.
            if (currentBatchRecords > 0) {

                int [] status_counts =this.executeBatch(conn, stmt, autoCommitEnabled);
                insertedRowCount += Arrays.stream(status_counts).sum();
            }

            long endTimestamp = System.currentTimeMillis();
            // Skipped rows are derived as queued minus inserted. For example, 10 rows with one
            // failed batch of 3 gives 7 inserted and 3 skipped.
            return new DataImportTask.TaskResult(queryId, startTimestamp, endTimestamp, insertedRowCount,
                    (totalNumberOfRecords - insertedRowCount), errorsList);

        } catch (Exception exception) {
            // The logged indices show the row and column being bound when the failure happened.
            logger.trace("i: " + i + " j:" + j + " k: " + k);
            // The stack trace is printed only when info logging is off; the exception is rethrown
            // either way.
            if (!logger.isInfoEnabled()) {
                exception.printStackTrace();
            }
            throw exception;
        } finally {
            // This runs after the resources close, on success or failure.
            GenericJdbcConnector.clearFiles(filesToClear);
        }
    }
}
