/*
 * Runs each configured query once against a read-only graph and writes its rows to output port 0;
 * the stage reads no input records. Each query has its own data map, taken from the query object
 * and bound as "data", alongside a data map factory and a collection helper. recordNumber is a
 * running count of the rows written across all queries. It is checked against the settings' max
 * rows so that no further queries run once the cap is reached. Exceptions are wrapped in a
 * StageException carrying the graph name, the count and the current query text.
 */
package com.g1.component.graph;

import com.g1.cdq.util.StringUtil;
import com.g1.component.graph.stage.AbstractCallableStage;
import com.g1.component.graph.stage.CallableStageContext;
import com.g1.component.graph.stage.StageUtil;
import com.g1.dcg.graph.AutoReturningGraph;
import com.g1.dcg.graph.GraphEngine;
import com.g1.dcg.graph.query.NamedQueryProvider;
import com.g1.dcg.graph.query.timeout.TimeoutUtil;
import com.g1.dcg.graph.util.CloseableIterable;
import com.g1.dcg.graph.util.CollectionUtils;
import com.g1.dcg.stage.DataMapFactory;
import com.g1.dcg.stage.OutputPort;
import com.g1.dcg.stage.StageException;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ReadFromGraphStage extends AbstractCallableStage {

   /**
    * Logger.
    */
   private static final Log log = LogFactory.getLog(ReadFromGraphStage.class);

   private static final String DATA = "data";
   private static final String DATA_FACTORY = "factory";

   /**
    * Provides access to named queries.
    */
   private NamedQueryProvider namedQueryProvider;

   public void setNamedQueryProvider(final NamedQueryProvider namedQueryManager) {
      this.namedQueryProvider = namedQueryManager;
   }

   /**
    * Get the logger for log messages.
    *
    * @return Logger.
    */
   @Override
   protected Log getLog() {
      return log;
   }

   @Override
   public void executeUntilStopped(final CallableStageContext context) throws StageException {
      final OutputPort outputPort = context.getOutputPort(0);

      final ReadFromGraphSettings settings = (ReadFromGraphSettings) context.getSettings();
      // This must precede getQueries, which resolves named queries through the provider when it
      // first builds its list.
      settings.setNamedQueryProvider(this.namedQueryProvider);

      final Collection<StageQuery> queries = settings.getQueries();
      final DataMapFactory dataFactory = (DataMapFactory) context.getInterface(DataMapFactory.class);

      final Map<String, Object> bindings = new HashMap<>();
      bindings.put(DATA_FACTORY, dataFactory);
      final CollectionUtils privateCollectionUtils = new CollectionUtils(dataFactory);
      bindings.put("privateCollectionUtils", privateCollectionUtils);

      // for Error handling

      boolean requestFromJobServer = false;
      final String dataFlowName =
            StringUtil.stripNonAlphaNumeric(context.get("DataflowName"));
      final String jobId = context.get("JobID");
      // Determine if a batch job is running.
      if (jobId != null && jobId.length() > 0) {
         requestFromJobServer = true;
      }
      int recordNumber = 0; // Input record count that failed
      // Zero or less means no cap; a positive value bounds the total rows across all queries, not
      // the rows of each query.
      final int rows = settings.getMaxRows();
      final String graphName = settings.getGraphName();
      String queryText = null;

      // The business data graph will be opened in READ mode
      try (AutoReturningGraph graph =
            this.graphEngine.borrowGraph(graphName, false, false, GraphEngine.AccessMode.READ_ONLY)) {
         for (final StageQuery stageQuery : queries) {
            // The cap is checked before each query; for example, with rows 100 and a first query
            // that writes 100 rows, recordNumber becomes 100 and the later queries are skipped.
            if ((rows > 0) && (recordNumber >= rows)) {
               break;
            }

            // "data" is rebound for each query to that query's own data map, replacing the
            // previous one.
            bindings.put(DATA, stageQuery.query.getDataMap());
            queryText = stageQuery.getScript();
            final Long limit = stageQuery.getLimit();

            try (final CloseableIterable<?> result = graph.queryGraph(queryText, bindings, limit)) {
               // The running count and the cap are passed in and the updated count comes back; the
               // origin record is null because there is no input record.
               recordNumber = StageUtil.writeQueryResults(recordNumber, rows,
                     stageQuery.propertyMap, dataFactory, outputPort, null,
                     TimeoutUtil.getTimeoutResettingIterator(result));
            }
         }
      }
      catch (final Exception e) {
         // The message is built without an input record, since this stage reads none.
         throw new StageException(StageUtil.getMessage(e, context, graphName, requestFromJobServer,
               dataFlowName, recordNumber, queryText,
               this.graphEngineSettingsManager.isLogDataOnException()), e);
      }
   }
}
