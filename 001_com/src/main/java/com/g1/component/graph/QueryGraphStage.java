/*
 * Runs one or more graph queries against each incoming record and emits the rows they return, or
 * the record itself when a query returns none. Records are read from input port 0 until it returns
 * null. For each record, the queries from the settings run in order with the record bound as
 * "data", while one read-only graph borrowed from the engine stays open for the whole run. Each
 * query attempt buffers its rows, commits, and only then writes them to output port 0, so
 * transaction failures can be retried after a fixed pause. Any exception leaving the loop is
 * wrapped in a StageException carrying the graph name, record count, current record and query
 * text.
 */
package com.g1.component.graph;

import com.g1.cdq.util.StringUtil;
import com.g1.component.graph.stage.AbstractCallableStage;
import com.g1.component.graph.stage.CallableStageContext;
import com.g1.component.graph.stage.StageUtil;
import com.g1.dcg.graph.AutoReturningGraph;
import com.g1.dcg.graph.GraphEngine;
import com.g1.dcg.graph.GraphException;
import com.g1.dcg.graph.query.NamedQueryProvider;
import com.g1.dcg.graph.query.timeout.TimeoutUtil;
import com.g1.dcg.graph.util.CloseableIterable;
import com.g1.dcg.graph.util.CollectionUtils;
import com.g1.dcg.stage.DataMap;
import com.g1.dcg.stage.DataMapFactory;
import com.g1.dcg.stage.InputPort;
import com.g1.dcg.stage.OutputPort;
import com.g1.dcg.stage.StageContext;
import com.g1.dcg.stage.StageException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.neo4j.graphdb.TransactionFailureException;
import org.neo4j.graphdb.TransactionTerminatedException;
import org.neo4j.graphdb.TransientTransactionFailureException;

public class QueryGraphStage extends AbstractCallableStage {

   /**
    * Logger.
    */
   private static final Log log = LogFactory.getLog(QueryGraphStage.class);

   private static final String DATA = "data";
   private static final String DATA_FACTORY = "factory";

   /**
    * Row cap passed to StageUtil.writeQueryResults; zero means no cap, matching the rows > 0 test
    * that ReadFromGraphStage applies to the same argument.
    */
   private static final int UNLIMITED_ROWS = 0;

   /**
    * Attempts numbered 0 to 19 sleep and retry on a transaction failure, and a failure on attempt
    * 20 is rethrown, so a query runs at most 21 times per record.
    */
   private static final int RETRIES = 20;

   /**
    * Pause in milliseconds before each retry; 20 retries add up to at most 30 seconds of sleep per
    * query.
    */
   private static final int BACKOFF = 1500;

   /**
    * Provides access to named queries.
    */
   private NamedQueryProvider namedQueryProvider;

   public void setNamedQueryProvider(final NamedQueryProvider namedQueryProvider) {
      this.namedQueryProvider = namedQueryProvider;
   }

   /**
    * Get the logger for log messages.
    *
    * @return Logger.
    */
   @Override
   protected Log getLog() {
      return QueryGraphStage.log;
   }

   @Override
   public void executeUntilStopped(final CallableStageContext context) throws StageException {

      final InputPort inputPort = context.getInputPort(0);
      final OutputPort outputPort = context.getOutputPort(0);

      final QueryGraphSettings settings = getSettings(context);
      settings.setNamedQueryProvider(this.namedQueryProvider);
      final Collection<StageQuery> queries = settings.getQueries();

      final DataMapFactory dataFactory = (DataMapFactory) context.getInterface(DataMapFactory.class);

      // One bindings map serves every query run; the factory and collection helper entries stay
      // fixed while "data" is replaced for each record.
      final Map<String, Object> bindings = new HashMap<>();
      bindings.put(DATA_FACTORY, dataFactory);

      final CollectionUtils privateCollectionUtils = new CollectionUtils(dataFactory);
      bindings.put("privateCollectionUtils", privateCollectionUtils);

      boolean requestFromJobServer = false;
      // The dataflow name and the job-server flag are used only to build the error message in the
      // final catch.
      final String dataFlowName =
            StringUtil.stripNonAlphaNumeric(context.get("DataflowName"));
      final String jobId = context.get("JobID");
      // Determine if a batch job is running.
      if (jobId != null && jobId.length() > 0) {
         requestFromJobServer = true;
      }
      int recordNumber = 0; // Input record count that failed
      // origin DataMap
      DataMap point = null;
      final String graphName = settings.getGraphName();
      String queryText = null;

      // The business data graph will be opened in READ mode
      try (AutoReturningGraph graph = this.graphEngine.borrowGraph(graphName, false, false,
            GraphEngine.AccessMode.READ_ONLY)) {
         while (true) {
            point = inputPort.read();
            if (point == null) {
               break;
            }
            // Counts the records read so far, so on failure it is the 1-based position of the
            // record being processed.
            recordNumber++;

            bindings.put(DATA, point);

            for (final StageQuery stageQuery : queries) {
               queryText = stageQuery.getScript();
               final Long maxRows = stageQuery.getLimit();

               for (int retry = 0; retry <= RETRIES + 1; retry++) {
                  // Reset for each attempt; it stays null only when the attempt ends without a
                  // caught exception, which ends the retry loop.
                  Throwable firstThrowable = null;

                  try {
                     try (final CloseableIterable<?> points = graph.queryGraph(queryText,
                           bindings, maxRows)) {

                        // Rows are held until the attempt commits, so a retried attempt does not
                        // write them twice.
                        final List<DataMap> results = new ArrayList<>();
                        final OutputPort timeoutResettingOutputPort =
                              TimeoutUtil.getTimeoutResettingOutputPort(new OutputPort() {
                                 @Override
                                 public void write(final DataMap dataMap) {
                                    // Rows go to the buffer rather than the real port, so a failed
                                    // attempt leaves nothing written.
                                    results.add(dataMap);
                                 }

                                 @Override
                                 public boolean isConnected() {
                                    // Reports the real port's connection state, so the writer sees
                                    // whether output actually goes anywhere.
                                    return outputPort.isConnected();
                                 }
                              });
                        // When the count returned equals the count passed in, the query wrote no
                        // rows and the input record passes through unchanged; for example
                        // recordNumber 5 with an empty result returns 5, and the record itself is
                        // emitted.
                        if (0 == StageUtil.writeQueryResults(recordNumber, UNLIMITED_ROWS,
                              stageQuery.propertyMap, dataFactory, timeoutResettingOutputPort,
                              point, points.iterator()) - recordNumber) {
                           timeoutResettingOutputPort.write(point);
                        }
                        // If the commit throws, the buffered rows are dropped and the attempt may
                        // be retried.
                        graph.commit();
                        results.forEach(outputPort::write);
                     }
                  }
                  catch (final Throwable th) {
                     // The cause, when present, decides whether to retry: a wrapped transaction
                     // termination, failure or transient failure is retried, while anything else
                     // is rethrown at once.
                     firstThrowable = th.getCause();
                     if (firstThrowable == null) {
                        firstThrowable = th;
                     }

                     if (!(firstThrowable instanceof TransactionTerminatedException)
                           && !(firstThrowable instanceof TransactionFailureException)
                           && !(firstThrowable instanceof TransientTransactionFailureException)) {
                        throw th;
                     }
                  }

                  if (firstThrowable == null) {
                     // no error
                     break;
                  }
                  else {
                     // error
                     if (retry < RETRIES) {
                        try {
                           // Waits, logs the attempt number counting from 1, then marks the graph
                           // transaction failed before the next attempt runs.
                           Thread.sleep(BACKOFF);
                           log.warn("Retrying transaction [" + (retry + 1) + "]");
                           graph.failTx();
                        }
                        catch (final InterruptedException ex) {
                           // An interrupt during the pause ends retrying by throwing a transaction
                           // failure, which the outer catch wraps.
                           throw new TransactionFailureException("Interrupted", ex);
                        }
                     }
                     else {
                        // Once the last allowed attempt fails, the transaction error is wrapped in
                        // a GraphException.
                        throw new GraphException(firstThrowable);
                     }
                  }
               }
            }
         }
      }
      catch (final Exception e) {
         // Every exception from the run, including exhausted retries, becomes a StageException
         // whose message is built from the current record, query text and counters; whether record
         // data appears in it depends on isLogDataOnException.
         throw new StageException(StageUtil.getMessage(e, context, graphName, requestFromJobServer,
               dataFlowName, recordNumber, point, queryText,
               this.graphEngineSettingsManager.isLogDataOnException()), e);
      }
   }

   private QueryGraphSettings getSettings(final StageContext context) {
      return (QueryGraphSettings) context.getSettings();
   }

}
