/*
 * Starts the stored graphs chosen by the configured auto-start policies, by borrowing each chosen
 * model read-only and returning it right away. startGraphs walks the engine's graph names and
 * tests each policy. The metadata, recently-opened and upgrade checks all ask the same engine, and
 * startModel clears the recently-opened flag afterwards.
 */
package com.g1.dcg.graph;

import com.g1.dcg.graph.metadata.GraphCounts;
import com.g1.dcg.graph.metadata.impl.GraphMetadataManager;
import com.g1.dcg.graph.util.LogUtil;

import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

class GraphAutoStart {

    private static final Log          log          = LogFactory.getLog(GraphAutoStart.class);

    private final AutoReturningGraphEngine graphEngine;

    /**
     * Fixed from GraphEngineFactory.HUB_AUTO_START_POLICIES at construction; several policies may
     * be enabled together.
     */
    private final Set<GraphEngineFactory.AutoStartPolicy> autoStartPolicies;

    public GraphAutoStart(final AutoReturningGraphEngine graphEngine){
        this.graphEngine = graphEngine;
        this.autoStartPolicies = GraphEngineFactory.HUB_AUTO_START_POLICIES;
    }

    public void startGraphs(final boolean ignoreErrors){
        // NEVER overrides every other policy in the set, ALWAYS included.
        if(autoStartPolicies.contains(GraphEngineFactory.AutoStartPolicy.NEVER)){
            return;
        }

        for(final String modelName : graphEngine.listGraphNames()){
            // A model starts if any enabled policy matches; ALWAYS is tested first, so with it the
            // per-model checks are skipped.
            if(autoStartPolicies.contains(GraphEngineFactory.AutoStartPolicy.ALWAYS) ||
                    (autoStartPolicies.contains(GraphEngineFactory.AutoStartPolicy.NOMETADATA) && missingMetadata(modelName)) ||
                    (autoStartPolicies.contains(GraphEngineFactory.AutoStartPolicy.RECENT) && recentlyOpened(modelName)) ||
                    (autoStartPolicies.contains(GraphEngineFactory.AutoStartPolicy.NEEDSUPGRADE) && needsUpgrade(modelName))){
                log.info("GraphAutoStart starting model:" + modelName);
                startModel(modelName, ignoreErrors);
            }
        }
    }

    private boolean missingMetadata(final String modelName){
        try{
            final GraphMetadataManager graphMetadataManager = graphEngine.getGraphMetadataManager(modelName);
            if(graphMetadataManager.missingMetadata()){
                return true;
            }

            final GraphCounts counts = graphMetadataManager.getGraphCounts();

            // Both counts must be zero: 0 nodes and 0 edges counts as missing, but 5 nodes and 0
            // edges does not.
            if(counts.getEdgeCount() == 0 && counts.getNodeCount() == 0){
                return true;
            }

        }catch(final GraphException e){
            // A model whose metadata can't be read counts as missing metadata, so it gets started.
            return true;
        }

        return false;
    }

    private boolean recentlyOpened(final String modelName){
        return graphEngine.recentlyOpened(modelName);
    }

    private boolean needsUpgrade(final String modelName){
        return graphEngine.requiresUpgrade(modelName);
    }

    private void startModel(final String modelName, final boolean ignoreErrors){

        // Borrowing the graph starts it; it is returned right away
        try(@SuppressWarnings("unused")
        AutoReturningGraph graph = graphEngine.borrowGraph(modelName, false, false, GraphEngine.AccessMode.READ_ONLY)){

        }catch(final RuntimeException e){
            if(ignoreErrors){
                LogUtil.logExceptionAsWarning(log, "Error starting model " + modelName, e);
            }else{
                // Without ignoreErrors the first failure ends the loop in startGraphs, leaving
                // later models unstarted.
                throw e;
            }
        }finally{
            // Runs even when starting fails, so the RECENT policy picks a model only once per time
            // its flag is set.
            graphEngine.clearRecentlyOpened(modelName);
        }
    }
}
