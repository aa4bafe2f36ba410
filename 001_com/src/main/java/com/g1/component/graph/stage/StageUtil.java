/*
 * Helpers shared by graph stages. getMessage builds a single error text naming the stage label,
 * the model, the exception message and the record being processed, optionally followed by the
 * input data and the query. writeQueryResults turns query result maps into output records, subject
 * to a record limit. The shorter getMessage overloads fill in the data map or the query and
 * delegate to the full version; BatchResult carries the record number and data map that the batch
 * overload reads.
 */
package com.g1.component.graph.stage;

import com.g1.cdq.util.StringUtil;
import com.g1.dcg.graph.util.ExceptionUtil;
import com.g1.dcg.stage.DataMap;
import com.g1.dcg.stage.DataMapFactory;
import com.g1.dcg.stage.OutputPort;
import com.g1.dcg.stage.StageContext;

import java.util.Arrays;
import java.util.Iterator;
import java.util.Map;

import util.QueryResultUtil;

public abstract class StageUtil {

    public static String getMessage(Exception e,
                                    CallableStageContext context,
                                    String graphName,
                                    boolean isJob,
                                    String jobName,
                                    int recordNumber,
                                    String query,
                                    boolean logDataOnException) {
        // No data map is passed, so this message never includes input data, whatever
        // logDataOnException says.
        return getMessage(e,
                          context, 
                          graphName, 
                          isJob,
                          jobName, 
                          recordNumber,
                          null,
                          query,
                          logDataOnException);
    }

    public static String getMessage(Exception exception,
                                    StageContext context,
                                    String graphName,
                                    boolean isJob,
                                    String jobName,
                                    BatchResult batchResult,
                                    boolean dataOnError) {
    
        // Takes the record number and data map from the batch result and passes an empty query
        // script.
        return getMessage(exception, 
                          context, 
                          graphName, 
                          isJob, 
                          jobName, 
                          batchResult.recordNumber, 
                          batchResult.dataMap,
                          "",
                          dataOnError);
    }

    public static String getMessage(Exception exception,
                                    StageContext context,
                                    String graphName,
                                    boolean isJobRequest,
                                    String jobName,
                                    int recordNumber,
                                    DataMap dataMap,
                                    String queryScript,
                                    boolean logDataOnException) {
    
        StringBuilder builder = new StringBuilder()
            .append("Stage ")
                .append(context.get("StageLabel"))
                .append(" for model ")
                .append(graphName)
                .append(" threw exception \"")
                .append(ExceptionUtil.getMessage(exception))
                .append("\" ");
        // Job requests always name the record. Otherwise, a record number above 1 is treated as
        // part of a microbatch: a non-job request at record 3 gives "processing record 3 of
        // real-time microbatch", while record 1 or 0 gives "processing single-record request".
        if (isJobRequest) {
            builder
                .append("processing record ")
                .append(recordNumber)
                .append(" of job ")
                .append(jobName);
        }
        else if (recordNumber > 1) {
            builder
                .append("processing record ")
                .append(recordNumber)
                .append(" of real-time microbatch");
        }
        else {
            builder.append("processing single-record request");
        }
        // Input data is added only when a data map exists and the flag is set.
        if (dataMap != null && logDataOnException) {
            builder
                .append(": ")
                .append(Arrays.deepToString(dataMap.entrySet().toArray()));
        }
        if (!StringUtil.isBlank(queryScript)) {
            builder
                .append(" (")
                    .append(queryScript)
                .append(')');
        }
        return builder.toString();
    }

    /**
     * recordNumber is the count of records already written, possibly across earlier calls, and the
     * updated count is returned; a maxRecords of 0 means no limit. Example: with recordNumber 8,
     * maxRecords 10 and five result maps, two records are written, 10 is returned, and three
     * results stay unread.
     */
    public static int writeQueryResults(int recordNumber,
                                        int maxRecords,
                                        Map<String, String> propertyMap,
                                        DataMapFactory dataMapFactory,
                                        OutputPort outputPort,
                                        DataMap inputDataMap,
                                        Iterator<?> queryResultIterator) {
    
        // hasNext is called before the limit is tested, so it still runs when the limit has
        // already been reached.
        while (queryResultIterator.hasNext()
                && (maxRecords == 0 || recordNumber < maxRecords)) {
            
            recordNumber++;
            // Each result gets a new output record, which starts as a copy of the input values
            // when there is input.
            DataMap outputAddressDataMap = 
                inputDataMap == null 
                    ? dataMapFactory.create()
                    : dataMapFactory.create(inputDataMap); // retain original input values

            Object result = queryResultIterator.next();
            if (result instanceof Map) {
                // Copies the result's values into the output record as directed by propertyMap.
                QueryResultUtil.copyResult(dataMapFactory,
                                           outputAddressDataMap,
                                           propertyMap,
                                           (Map) result,
                                           false);
                outputPort.write(outputAddressDataMap);
            }
            else {
                // A non-map element ends the whole call with an exception; records written before
                // it stay written.
                if (result == null) {
                    throw new IllegalArgumentException("Query returned null element. "
                            + "Expected collection of non-null maps.");
                }
                else {
                    throw new IllegalArgumentException("Unsupported query result. "
                            + "Expected collection of maps (found " + result.getClass().getName() + ") ");
                }
            }
        }
        return recordNumber;
    }
    
    /**
     * Mutable holder that a stage fills in as it reads; the batch getMessage overload uses its
     * recordNumber and dataMap.
     */
    public static class BatchResult {

        public String portBeingRead;
        public int recordNumber = 0;
        public DataMap dataMap = null;
    }
    
}
