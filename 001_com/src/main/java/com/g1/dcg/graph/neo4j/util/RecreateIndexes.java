/*
 * Moves a Neo4j database's schema onto a requested index provider by dropping and recreating the
 * single-property uniqueness constraints and single-property indexes whose current provider
 * differs from it. recreate runs upgradeSchema, which snapshots the schema into the constraints
 * and indexes lists. It then tags each entry with its provider from the db.indexes procedure and
 * clears shouldRecreate on entries already on the requested provider. The remaining entries are
 * dropped, recreated and waited on in three separate transactions. For lucene+native-2.0, indexed
 * string properties are first queried for values over 4039 bytes, and any hit aborts the run
 * before anything is dropped. The static helpers work on the same kind of snapshot lists and also
 * back separate checks: the size checks for legacy and schema-indexed models, and
 * getIndexProvider, which reports the provider already in use.
 */
package com.g1.dcg.graph.neo4j.util;

import com.g1.dcg.graph.GraphException;
import com.g1.dcg.graph.metadata.PropertyIndexType;
import com.g1.dcg.graph.metadata.impl.GraphPropertyImpl;
import com.g1.dcg.graph.metadata.impl.NodeTypeImpl;
import com.g1.dcg.graph.metadata.impl.TypedGraphPropertyImpl;
import com.g1.dcg.graph.neo4j.NeoGraphInterface;
import com.g1.dcg.graph.neo4j.NeoUtils;
import com.g1.dcg.graph.neo4j.upgrade.v12_1.GraphMetadataImpl12_1;
import com.g1.dcg.graph.neo4j.upgrade.v12_1.NeoMetadataStore12_1;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.neo4j.graphdb.GraphDatabaseService;
import org.neo4j.graphdb.Label;
import org.neo4j.graphdb.Result;
import org.neo4j.graphdb.Transaction;
import org.neo4j.graphdb.index.IndexPopulationProgress;
import org.neo4j.graphdb.schema.ConstraintDefinition;
import org.neo4j.graphdb.schema.ConstraintType;
import org.neo4j.graphdb.schema.IndexDefinition;
import org.neo4j.graphdb.schema.Schema;
import org.neo4j.helpers.collection.Iterables;

public class RecreateIndexes {

  /**
   * These are the name and version that getIndexProvider returns when no saved definition carries
   * a provider name.
   */
  public static final String LUCENE_PLUS_NATIVE = "lucene+native";
  public static final String V20 = "2.0";

    //
    // Drops and recreates the schema indexes and constraints that are not yet on the requested index provider
    //

    public static class ReindexException extends Exception {
        /**
         * recreate wraps a GraphException in this checked type.
         */
        public ReindexException( Exception e ) {
            super( e );
        }
    }

    /**
     * indexVersion takes this value for any provider other than the two lucene+native strings;
     * indexVersion appears only in creation log lines.
     */
    private static final String UNKNOWN = "UNKNOWN";
    private final GraphDatabaseService graph;
    /**
     * Reset to false at the start of each upgradeSchema run and set true when the
     * lucene+native-2.0 size check found an over-long property.
     */
    private boolean failedLucenNative20SizeCheckProperties = false;

    private static final Log log = LogFactory.getLog(RecreateIndexes.class );

    /**
     * Snapshot filled by saveDefinitions during upgradeSchema; each entry's shouldRecreate,
     * dropped and created flags record what the run did to it, and getConstraints exposes the list
     * afterwards.
     */
    private List<ConstraintDefinitionImpl> constraints = new ArrayList<>();
    /**
     * Holds only non-constraint indexes on exactly one property, with the same flags as the
     * constraint entries.
     */
    private List<IndexDefinitionImpl> indexes = new ArrayList<>();
    /**
     * When false, no transactions are opened and the begin, success and close helpers do nothing,
     * so schema work runs in whatever transaction context the caller provides, and the wait for
     * indexes to come online is skipped.
     */
    private final boolean useTx;
    private final String modelName;
    private final String indexProvider;
    private final String indexVersion;
    /**
     * When false, upgradeSchema skips the lucene+native-2.0 value length check.
     */
    private boolean checkConstraints;

    /**
     * Same as the five-argument constructor with checkConstraints true.
     */
    public RecreateIndexes(GraphDatabaseService graph, String modelName, String indexProvider, boolean useTx) {
        this(graph,modelName,indexProvider,useTx,true);
    }

    /**
     * indexVersion keeps the last three characters only for the two lucene+native strings, so
     * lucene+native-1.0 gives 1.0; any other provider gives UNKNOWN, and a null provider also
     * gives UNKNOWN because equals is called on the literals.
     */
    public RecreateIndexes(GraphDatabaseService graph, String modelName, String indexProvider, boolean useTx, boolean checkConstraints) {
        this.graph = graph;
        this.useTx = useTx;
        this.modelName = modelName;
        this.indexProvider = indexProvider;
        this.checkConstraints = checkConstraints;

        // e.g. lucene+native-2.0 -> 2.0
        indexVersion = "lucene+native-2.0".equals(indexProvider) || "lucene+native-1.0".equals(indexProvider) ?
                indexProvider.substring(indexProvider.length()-3) : UNKNOWN;
    }

    /**
     * Each call appends a fresh snapshot to the instance's lists, which are never cleared.
     */
    public void recreate() throws ReindexException {
        try {
            upgradeSchema();
        } catch (GraphException e) {
            throw new ReindexException(e);
        }
    }

    /**
     * Returns null when useTx is false; successIfApplicable and closeIfApplicable test useTx as
     * well, so that null is never dereferenced.
     */
    private Transaction beginTxIfApplicable(GraphDatabaseService graph) {
        if (useTx) {
            return graph.beginTx();
        }
        return null;
    }

    private void successIfApplicable(Transaction tx) {
        if (useTx) {
            tx.success();
        }
    }

    private void closeIfApplicable(Transaction tx) {
        if (useTx) {
            tx.close();
        }
    }

    /**
     * Phase one, in a single transaction, snapshots the schema, marks what to keep, runs the
     * optional length check and drops what must be recreated. Any exception there is logged and
     * rethrown as RuntimeException, and because success was not called, the transaction closes
     * without committing the drops.
     */
    private void upgradeSchema() {

        Transaction tx = null;
        try {
            tx = beginTxIfApplicable(graph);
            // The snapshot must be taken before anything is dropped, since these lists are the
            // only record of what to recreate.
            saveDefinitions(graph, constraints, indexes);

            logConstraintsAndIndexes( graph, "BEFORE REINDEXING MODEL "+modelName, constraints, indexes );

            // Entries whose provider name and version already equal indexProvider get
            // shouldRecreate false, so the drop and create steps below leave them alone.
            updateUpgradeStatus(indexProvider, constraints, indexes );

            failedLucenNative20SizeCheckProperties = false;
            if ( "lucene+native-2.0".equals( indexProvider ) && checkConstraints ) {
              /*
               ** For lucene+native-2.0 no indexed string may exceed 4039 bytes in length,
               ** so the reindex is refused if any indexed property is too long.
               */

                List<String> failedLuceneNative20Properties = checkIndexedPropertyLengthForLuceneNative20();

                failedLuceneNative20Properties.stream()
                        .forEach(
                               x -> log.warn(
                                   "The indexed property exceeds maximum length 4039 for lucene+native-2.0 indexes for label-property: "+x
                               )
                        );
                // A non-empty list sets the flag. The throw below is caught by this method's own
                // handler, before either drop has run.
                failedLucenNative20SizeCheckProperties = (failedLuceneNative20Properties.size() > 0);

                if ( failedLucenNative20SizeCheckProperties ) {
                    throw new RuntimeException( "The indexed property size check for lucene_native-2.0 indexes failed for model "+modelName );
                }
            }

            // Both drops walk the live schema and consult the saved lists, so only saved entries
            // still marked shouldRecreate are dropped.
            dropConstraintsTx();
            dropIndexesInTx();

            successIfApplicable(tx);

        } catch ( Exception e) {
            log.error("reindex failed due to exception. message=" + e.getMessage());
            throw new RuntimeException(e);
        } finally {
            closeIfApplicable(tx);
        }

        // create in another tx after dropping the indexes/constraints
        try {
            // Phase two: creation starts only after the drop transaction has closed. An exception
            // here propagates unwrapped once the transaction is closed, and definitions dropped in
            // phase one are not restored.
            tx = beginTxIfApplicable(graph);
            createConstraintsInTx();
            createIndexesInTx();

            successIfApplicable(tx);
        } finally {
            closeIfApplicable(tx);
        }

        try {
            tx = beginTxIfApplicable(graph);
            if ( useTx ) {
                // waiting is only done inside a transaction; failures here are only logged
                waitForIndexesOnline();
            } else {
                log.warn("skipping wait for indexes to come online.");
            }

            successIfApplicable(tx);
        } catch ( Exception e ) {
            log.error(e);
        } finally {
            closeIfApplicable(tx);
        }

        // logConstraintsAndIndexes calls updateProviderInfo again, so the AFTER lines show the
        // providers of the recreated definitions.
        logConstraintsAndIndexes(graph, "AFTER REINDEXING MODEL "+modelName, constraints, indexes );
    }

    /**
     * Refreshes provider info through updateProviderInfo, then logs one line per saved definition
     * with message as a prefix. Any exception, including one from the db.indexes call, is logged
     * and swallowed, so a logging failure does not abort the reindex.
     */
    static public void logConstraintsAndIndexes( GraphDatabaseService graph, String message, List<ConstraintDefinitionImpl> constraints, List<IndexDefinitionImpl> indexes  ) {
        try {
            updateProviderInfo(graph, constraints, indexes );

            constraints.stream()
                    .forEach(x -> log.info(message+" CONSTRAINT("+x.getProviderVersion()+") ON "+x.getLabel().name()+ " property="+x.getPropertyKey()));

            indexes.stream()
                    .forEach(x -> log.info(message+" INDEX("+x.getProviderVersion()+") ON "+x.getLabel().name()+" property="+x.getPropertyKey()));

        } catch ( Exception e ) {
            log.error("exception while logging",e);
        }
    }

    /**
     * Example: provider key lucene+native with version 1.0 gives lucene+native-1.0, so with
     * indexProvider lucene+native-2.0 that entry keeps shouldRecreate true and is recreated, while
     * an entry already at 2.0 is set false. Entries that got no provider info build null-null and
     * stay marked.
     */
    static public void updateUpgradeStatus( String indexProvider, List<ConstraintDefinitionImpl> constraints, List<IndexDefinitionImpl> indexes ) {

        constraints.stream()
                .forEach(x -> {
                    String ip = x.getProviderName()+"-"+x.getProviderVersion();
                    if ( ip.equals(indexProvider) ) {
                        x.setShouldRecreate(false);
                    }
                });

        indexes.stream()
                .forEach(x -> {
                    String ip = x.getProviderName()+"-"+x.getProviderVersion();
                    if ( ip.equals(indexProvider) ) {
                        x.setShouldRecreate(false);
                    }
                });

    }

    /**
     * Appends to the given lists without clearing them. It keeps only uniqueness constraints and
     * non-constraint indexes over exactly one property, because the lookup, drop and create code
     * reads a single property key. Provider info is filled in at the end.
     */
    static public void saveDefinitions( GraphDatabaseService graph, List<ConstraintDefinitionImpl> constraints, List<IndexDefinitionImpl> indexes ) {
        // Collect the definitions before dropping anything
        Iterator<ConstraintDefinition> constraintIterator = graph.schema().getConstraints().iterator();
        while (constraintIterator.hasNext()) {
            ConstraintDefinition cd = constraintIterator.next();
            if ( !cd.isConstraintType( ConstraintType.UNIQUENESS ) ) {
                log.warn("constraint is not a uniqueness constraint, this constraint will not be recreated. "+cd);
                continue;
            }
            ConstraintDefinitionImpl constraintImpl = new ConstraintDefinitionImpl(cd);
            if ( constraintImpl.getPropertyKeysAsList().size() != 1 ) {
                // will cause NOSUCHELEMENT otherwise when recreating
                log.warn("constraints property size != 1 for label="+constraintImpl.getLabel().name()+", this constraint will not be recreated.");
                continue;
            }
            constraints.add( constraintImpl );
        }

        Iterator<IndexDefinition> indexIterator = graph.schema().getIndexes().iterator();
        while (indexIterator.hasNext()) {
            IndexDefinition id = indexIterator.next();
            IndexDefinitionImpl indexImpl = new IndexDefinitionImpl(id);
            if ( id.isConstraintIndex() ) {
                // will not create here, through constraint instead
                continue;
            }
            if ( indexImpl.getPropertyKeysAsList().size() != 1 ) {
                // will cause NOSUCHELEMENT otherwise
                log.warn("index property size != 1 for label="+id.getLabel().name()+", this constraint will not be recreated.");
                continue;
            }
            indexes.add( indexImpl );
        }

        updateProviderInfo(graph,constraints,indexes);
    }

    /**
     * Matches each row of the db.indexes procedure to a saved definition by label and single
     * property, and copies the key and version from the row's provider map. A saved constraint
     * wins over a saved index on the same label and property. Rows with several properties, or
     * with no matching definition, change nothing.
     */
    static public void updateProviderInfo(GraphDatabaseService graph, List<ConstraintDefinitionImpl> constraints, List<IndexDefinitionImpl> indexes) {
        // update with provider info
        Result result = graph.execute("CALL db.indexes()");
        while (result.hasNext()) {
            Map<String, Object> map = result.next();

            Map providerMap = (Map) map.get("provider");

            String providerName = (String) providerMap.get("key");
            String version = (String) providerMap.get("version");

            String label = (String) map.get("label");
            List properties = (List) map.get("properties");
            if (properties.size() != 1) {
                log.info("skipping. can only process index on single property");
                continue;
            }
            String property = (String) properties.get(0);

            ConstraintDefinitionImpl constraint = findConstraintDefinition(constraints, label, property );
            if (constraint != null) {
                constraint.setProviderName(providerName);
                constraint.setProviderVersion(version);
                continue;
            }

            IndexDefinitionImpl index = findIndexDefinition(indexes, label, property );
            if (index != null) {
                index.setProviderName(providerName);
                index.setProviderVersion(version);
            }
        }
    }

    /**
     * Constraints that saveDefinitions skipped (not uniqueness, or not on exactly one property)
     * are skipped here too.
     */
    private void dropConstraintsTx() {
        Iterator<ConstraintDefinition> constraintIterator = graph.schema().getConstraints().iterator();
        while (constraintIterator.hasNext()) {
            ConstraintDefinition cd = constraintIterator.next();
            // The lookup runs only for constraints that pass the same filters as saveDefinitions,
            // so Iterables.single is never called on a multi-key constraint; every other
            // constraint yields null.
            ConstraintDefinitionImpl constraintImpl = cd.isConstraintType( ConstraintType.UNIQUENESS ) && new ConstraintDefinitionImpl(cd).getPropertyKeysAsList().size() == 1
                    ? findConstraintDefinition(this.constraints, cd.getLabel().name(), Iterables.single(cd.getPropertyKeys())) : null;
            if ( constraintImpl == null ) {
                log.info("constraint was not saved for upgrade. skipping "+cd);
                continue;
            }

            if ( constraintImpl.shouldRecreate() ) {
                cd.drop();
                // dropped is set only after drop returns, so a drop that throws leaves it false.
                constraintImpl.dropped = true;
            } else {
                log.info("constraint index wasn't marked for upgrade. skipping "+cd);
            }
        }
    }

    /*
     * Constraint indexes are skipped here; they go away when their uniqueness constraint is dropped.
     */
    private void dropIndexesInTx() {

        Iterator<IndexDefinition> it =  graph.schema().getIndexes().iterator();

        while ( it.hasNext() ) {
            IndexDefinition id = it.next();
            if (id.isConstraintIndex() ) {
                log.info("can't drop constraint indexes must drop uniqueness constraint");
                continue;
            }
            IndexDefinitionImpl indexImpl = new IndexDefinitionImpl(id);
            // Uses IndexDefinitionImpl equality to tell whether this live index was saved; unsaved
            // indexes are left in place.
            if ( !indexes.contains( indexImpl ) ) {
                continue; //nothing else to do.
            }

            if ( id.getLabel() == null ) {
                log.info("no label for index="+id);
                continue;
            }

            // check flag.

            IndexDefinitionImpl matchingIndex = findIndexDefinition(indexes,id.getLabel().name(), Iterables.single(id.getPropertyKeys()));

            // The saved entry found by label and single property decides; only an entry still
            // marked shouldRecreate has its live index dropped.
            if ( matchingIndex.shouldRecreate() ) {
                id.drop();
                matchingIndex.dropped = true;
                log.info("dropped index for label="+id.getLabel()+", and property="+id);
            } else {
                log.info("index wasn't marked for upgrade. skipping "+id);
            }
        }
    }

    /**
     * Creates a uniqueness constraint for each saved entry still marked shouldRecreate, which also
     * builds that constraint's backing index. created is set only after create returns.
     */
    private void createConstraintsInTx() {
        Iterator<ConstraintDefinitionImpl> constraintIterator = constraints.iterator();
        while (constraintIterator.hasNext()) {
            ConstraintDefinitionImpl cd = constraintIterator.next();
            if ( !cd.shouldRecreate()) {
                log.info("constraint will not be created. index="+cd );
                continue;
            }
            // Iterables.single cannot fail here, because saveDefinitions kept only constraints on
            // one property.
            graph.schema().constraintFor(cd.getLabel())
                    .assertPropertyIsUnique(Iterables.single(cd.getPropertyKeys()))
                    .create();

            cd.created = true;
            log.info("created constraint("+indexVersion+") on label="+cd.getLabel().name()
                    +", property="+cd.getPropertyKey());
        }
    }

    private void createIndexesInTx() {
        // Same shouldRecreate rule as for constraints, but the skip is logged at warn level.
        // getPropertyKey reads the single key that saveDefinitions guaranteed.
        Consumer<IndexDefinitionImpl> c = (id) -> {
            Label label = id.getLabel();
            String property = id.getPropertyKey();
            if ( !id.shouldRecreate() ) {
                log.warn("index will not be created. index="+id );
                return;
            }
            graph.schema().indexFor(label).on(property).create();
            id.created = true;
            log.info("created index("+indexVersion+") on label="+id.getLabel().name()
                    +", property="+id.getPropertyKey());
        };

        indexes.stream()
                .forEach(c);
    }

    /**
     * Loops until every index reports 100 percent populated. First it polls every 500 ms until the
     * schema lists at least as many indexes as were saved. There is no overall timeout, but an
     * index that failed to populate ends the wait with an IllegalStateException. Only an
     * elapsed time above 90 seconds is logged.
     */
    private void waitForIndexesOnline() {

        // setup timer
        long time = System.currentTimeMillis();
        boolean completed = false;

        while ( !completed ) {

            try {

                // Assumed finished at the start of each pass; any index below 100 percent in the
                // loop below resets it.
                completed = true;

                // wait until the schema has been populated
                // this check is needed in the case that the schema has been nuked
                boolean found = false;
                int count = 0;
                // The live count includes constraint indexes, while indexes holds only
                // non-constraint ones. Example: with 3 saved indexes and 2 live constraint
                // indexes, a count of 5 ends this wait at once.
                while (count < indexes.size()) {
                    count = 0;
                    for (IndexDefinition idf : graph.schema().getIndexes()) {
                        count++;
                    }
                    if (count < indexes.size()) {
                        try {
                            Thread.currentThread().sleep(500);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }


                for ( IndexDefinition index : graph.schema().getIndexes() ) {
                    // make sure all indexes are online
                    IndexPopulationProgress indexPopulationProgress =
                            graph.schema().getIndexPopulationProgress(index);
                    float percentage = indexPopulationProgress.getCompletedPercentage();
                    if (percentage < 100.0f) {
                        completed = false;
                    }
                }

                // awaitIndexesOnline throws IllegalStateException when the one-second limit passes
                // with indexes still populating, and the handler below decides whether to keep
                // looping.
                if (!completed) {
                    // wait a second before rechecking
                    graph.schema().awaitIndexesOnline(1L, TimeUnit.SECONDS);
                }
            } catch ( IllegalStateException e ){
                // keep waiting after a timeout, but stop if an index failed to populate
                for ( IndexDefinition index : graph.schema().getIndexes() ) {
                    // completed is already false whenever this handler runs, since
                    // awaitIndexesOnline is only called in that case, so returning from it starts
                    // another pass.
                    if ( graph.schema().getIndexState( index ) == Schema.IndexState.FAILED ) {
                        throw e;
                    }
                }
            }
        }

        // Example: 125000 ms logs 125 seconds, while exactly 90000 ms is not logged.
        long duration = System.currentTimeMillis() - time;
        // if it took really long let us know!
        if( duration > 90000 ) {
            log.info("Alter schema took " + (duration / 1000) + " seconds.");
        }

    }


    /*
     * Prior to doing the reindex we need to inspect all the string property indexes and verify that the indexed
     * value does not exceed the maximum sizes.
     *
     * Note.. this does a query for every property which is not ideal...
     */

    public List<String> checkIndexedPropertyLengthForLuceneNative20( ) {
        List<String> returnLabelHyphenPropertyNameList = new ArrayList<>();

        // Local lists, so the check reads its own snapshot and leaves the instance's constraints
        // and indexes untouched.
        List<ConstraintDefinitionImpl> constraints = new ArrayList<>();
        List<IndexDefinitionImpl> indexes = new ArrayList<>();
        Map<String, List<Recreateable>> singlePropertyIndexMap = new HashMap<>();


        Transaction tx = beginTxIfApplicable(graph);
        saveDefinitions(graph, constraints, indexes);

        String label;
        String propertyName;
        try {
            // get the map of single property indexes for label-property
            singlePropertyIndexMap = RecreateIndexes.getSinglePropertyIndexMap(constraints, indexes);

            Map<String, Boolean> isStringMap = new HashMap<>();

            // Keys have the label-property form built by getSinglePropertyIndexMap; splitting on
            // the hyphen takes the first two parts, so Person-name gives label Person and property
            // name.
            for (String key : singlePropertyIndexMap.keySet()) {
                String[] labelAndPropertyName = key.split("-");
                label = labelAndPropertyName[0];
                propertyName = labelAndPropertyName[1];
                // The string-type answer is cached by property name alone, so a name indexed under
                // several labels is typed by the first label met in the map's iteration order. If
                // the type query throws or returns no row, the property stays assumed to be a
                // string.
                if (!isStringMap.containsKey(propertyName)) {
                    // initially assume it is a string type
                    isStringMap.put(propertyName, true);
                    // _stp_label is not queried for its type
                    if ( !"_stp_label".equals( propertyName ) ) {
                        try {
                            String cypher = NeoUtils.isPropertyStringCypherQuery(propertyName, label);
                            Result result = graph.execute(cypher);
                            if (result.hasNext()) {
                                Map<String, Object> map = result.next();
                                isStringMap.put(propertyName, ((Boolean) map.get("value")).booleanValue());
                            }
                        } catch (Exception ex) {
                            log.error(ex);
                        }
                    }
                }
                // Each property treated as a string gets one length query per label. Any returned
                // row counts as a failure, and the result is closed without reading further.
                if (isStringMap.get(propertyName).booleanValue()) {
                    String cypher = NeoUtils.indexedPropertyExceedsMaxLengthCypherQuery(propertyName, label);
                    Result result = graph.execute(cypher);
                    if (result.hasNext()) {
                        result.close();
                        log.error("The indexed property exceeds maximum length 4039 for lucene+native-2.0 indexes: " +
                                "label=" + label + " property name=" + propertyName);
                        // Failures are returned as label-property strings, the same form the
                        // callers log.
                        returnLabelHyphenPropertyNameList.add(label + "-" + propertyName);
                    }
                }
            }
            successIfApplicable(tx);
        } finally {
            closeIfApplicable(tx);
        }
        return returnLabelHyphenPropertyNameList;
    }

    /**
     * Groups definitions by label-property key, adding each definition under every one of its
     * property keys. A label and property with both an index and a constraint collect both in one
     * list, with the index first.
     */
    static public Map<String, List<Recreateable>> getSinglePropertyIndexMap(List<ConstraintDefinitionImpl> constraints, List<IndexDefinitionImpl> indexes) {
        // get the indexes and hash by label-property
        Map<String, List<Recreateable>> map = new HashMap<>();

        indexes.stream()
                .forEach(x -> x.getPropertyKeysAsList().stream()
                        .forEach(x2 -> {
                            String key = x.getLabel().name()+"-"+ x2;
                            List<Recreateable> list = map.get(key);
                            if (list == null) {
                                list = new ArrayList<>();
                                map.put(key, list);
                            }
                            list.add(x);
                        }));
        // get the constraints and hash by label-property
        constraints.stream()
                .forEach(x -> x.getPropertyKeysAsList().stream()
                        .forEach(x2 -> {
                            String key = x.getLabel().name()+"-"+ x2;
                            List<Recreateable> list = map.get(key);
                            if (list == null) {
                                list = new ArrayList<>();
                                map.put(key, list);
                            }
                            list.add(x);
                        }));
        return map;
    }

    /**
     * Linear search by label name and sole property key; the first match in list order wins. A
     * definition with no keys gives null from singleOrNull and never matches, and property must
     * not be null, since equals is called on it.
     */
    static public ConstraintDefinitionImpl findConstraintDefinition(List<ConstraintDefinitionImpl> constraints, String label, String property ) {
        for ( ConstraintDefinitionImpl cd : constraints ) {
            if ( cd.getLabel().name().equals(label) ) {
                Object prop = Iterables.singleOrNull(cd.getPropertyKeysAsList());
                if ( property.equals( prop ) ) {
                    return cd;
                }
            }
        }
        return null;
    }

    /**
     * Same search as findConstraintDefinition, over the saved indexes.
     */
    static public IndexDefinitionImpl findIndexDefinition(List<IndexDefinitionImpl> indexes, String label, String property ) {
        for ( IndexDefinitionImpl cd : indexes) {
            if ( cd.getLabel().name().equals(label)) {
                Object prop = Iterables.singleOrNull(cd.getPropertyKeysAsList());
                if (property.equals( prop ) ) {
                    return cd;
                }
            }
        }
        return null;
    }

    /**
     * Checks the size of string and bigdecimal properties indexed in a legacy-indexed model, plus
     * _stp_id. Returns true if any value is too long. Any exception is logged and also returns
     * true, so the check does not pass.
     */
    static public boolean indexedPropertySizeCheckForLuceneNative20_OnLegacyIndexedModel(GraphDatabaseService graph, GraphMetadataImpl12_1 graphMetadata, Collection<String> list) {
        boolean found = false;
        // Opens its own transaction regardless of the caller's and commits it only if every query
        // ran.
        Transaction tx = graph.beginTx();
        try {
            String cypher;
            Result result;

            // _stp_id is checked with the one-argument query form, which takes no node type.
            cypher = NeoUtils.indexedPropertyExceedsMaxLengthCypherQuery("_stp_id");
            result = graph.execute(cypher);
            if ( result.hasNext() ) {
                // the indexed size is >= 4039 bytes, so it may fail
                result.close();
                log.info("The indexed property exceeds maximum length 4039 for lucene+native-2.0 indexes _stp_id");
                found=true;
                list.add("_stp_id");
            }


            for ( NodeTypeImpl nti : graphMetadata.nodeTypes.values() ) {
                for ( GraphPropertyImpl np : nti.getProperties().values() ) {
                    // Property types come from the model-wide nodeProperties map keyed by name,
                    // not from the node type.
                    TypedGraphPropertyImpl typedGraphProperty = graphMetadata.nodeProperties.get( np.getName() );
                    PropertyIndexType indexType = typedGraphProperty.getIndexType();
                    if ( indexType != PropertyIndexType.NONE &&
                        (typedGraphProperty.getType().equals("string") || typedGraphProperty.getType().equals("bigdecimal") )
                    ) {
                        // case-insensitive and bigdecimal properties are indexed as "_stp_index_" + property name
                        String indexedPropertyName = (indexType != PropertyIndexType.CASEINSENSITIVE && !typedGraphProperty.getType().equals("bigdecimal"))
                            ? np.getName() : "_stp_index_" + np.getName();

                        // indexedPropertyName, used in the log lines, is _stp_index_ plus the name
                        // for case-insensitive or bigdecimal properties: a case-insensitive string
                        // email logs as _stp_index_email, and an exactly indexed string code logs
                        // as code. This condition also excludes index type NULL.
                        if ( typedGraphProperty.getIndexType() != PropertyIndexType.NONE && typedGraphProperty.getIndexType() != PropertyIndexType.NULL ) {
                            log.info("indexed property=" + indexedPropertyName + " type=" + nti.getType());

                            cypher = NeoUtils.indexedPropertyExceedsMaxLengthCypherQuery(np.getName(),nti.getType());
                            result = graph.execute(cypher);
                            if (result.hasNext()) {
                                // the indexed size is >= 4039 bytes, so it would fail
                                result.close();
                                log.error("The indexed property exceeds maximum length 4039 for lucene+native-2.0 indexes: property=" + indexedPropertyName );
                                // Adds the property's string form, not a label-property key as the
                                // schema-indexed path does.
                                list.add("" + np);
                                found = true;
                            }
                        }
                    }
                }
            }
            tx.success();
        }catch (Exception e) {
            log.error("indexed property size check failed for legacy indexed model", e);
            found = true;
        } finally {
            tx.close();
        }
        return found;
    }

    /**
     * Returns true when no over-long value was found, and appends each failing entry to list in
     * both branches. Legacy-indexed models are read through NeoMetadataStore12_1. Other models are
     * checked by a new RecreateIndexes with transactions on, whose checkConstraints flag plays no
     * part in this direct call.
     */
    static public boolean indexedPropertySizeCheckForLuceneNative20(NeoGraphInterface neo, String modelName, String indexProvider, boolean modelUsesLegacyIndex, Collection<String> list ) {
        // returns true if good
        // returns false if bad
        boolean good = true;
        GraphDatabaseService graph = neo.getNativeGraph();

        if ( modelUsesLegacyIndex ) {
            NeoMetadataStore12_1 neoMetadataStore = new NeoMetadataStore12_1( graph, modelName );
            GraphMetadataImpl12_1 graphMetadata = neoMetadataStore.getGraphMetadata();
            // The legacy check returns true on failure, so its result is negated to match this
            // method's true-means-good convention.
            return !indexedPropertySizeCheckForLuceneNative20_OnLegacyIndexedModel( graph, graphMetadata, list );
        } else {
            boolean useTx = true;
            RecreateIndexes ri = new RecreateIndexes( graph, modelName, indexProvider, useTx);
            List<String> indexedPropertySizeCheckForLuceneNative20FailureList = ri.checkIndexedPropertyLengthForLuceneNative20();
            indexedPropertySizeCheckForLuceneNative20FailureList.stream().forEach(
                (x) -> list.add( x )
            );

            if ( indexedPropertySizeCheckForLuceneNative20FailureList.size() > 0 ) {
                indexedPropertySizeCheckForLuceneNative20FailureList.stream()
                        .forEach(
                            x -> log.warn(
                                "The indexed property exceeds maximum length 4039 for lucene+native-2.0 indexes: for label-property: " + x
                            )
                        );
                return false;
            }
            return true;
        }

    }


    /**
     * Snapshots the schema into local lists and returns the provider of the first constraint, then
     * of the first index, that has a provider name. A schema with none, including an empty schema,
     * yields lucene+native with version 2.0.
     */
    static public IndexProvider getIndexProvider( NeoGraphInterface neo ) {

        List<ConstraintDefinitionImpl> constraints = new ArrayList<>();
        List<IndexDefinitionImpl> indexes = new ArrayList<>();

        GraphDatabaseService graph = neo.getNativeGraph();

        saveDefinitions( graph, constraints, indexes );

        // we will take the provider of the first index we find. In other words, if there is a mix of lucene+native-2.0 and lucene+native-1.0
        // we will return whichever is listed first in constraints, then in indexes

        for ( ConstraintDefinitionImpl cd : constraints ) {
            String name = cd.getProviderName();
            String version = cd.getProviderVersion();
            if ( name != null ) {
                IndexProvider ip = new IndexProvider( name, version );
                return ip;
            }
        }

        for ( IndexDefinitionImpl id : indexes ) {
            String name = id.getProviderName();
            String version = id.getProviderVersion();
            if ( name != null ) {
                IndexProvider ip = new IndexProvider( name, version );
                return ip;
            }
        }
        return new IndexProvider( LUCENE_PLUS_NATIVE, V20 );
    }

    /**
     * Returns the live snapshot list, so after recreate its entries show the dropped and created
     * flags, and changes made by callers alter the instance's state.
     */
    public List<ConstraintDefinitionImpl> getConstraints() {
        return constraints;
    }

    public List<IndexDefinitionImpl> getIndexes() {
        return indexes;
    }
}
