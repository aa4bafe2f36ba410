package com.g1.dcg.graph.neo4j.upgrade.v12_2;

import com.g1.dcg.graph.neo4j.NeoGraphInterface;
import com.g1.dcg.graph.neo4j.upgrade.NeoUpgradeException;
import com.g1.dcg.graph.neo4j.upgrade.NeoUpgrader;
import com.g1.dcg.graph.neo4j.util.ConstraintDefinitionImpl;
import com.g1.dcg.graph.neo4j.util.IndexDefinitionImpl;
import com.g1.dcg.graph.neo4j.util.RecreateIndexes;

import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * <p>This class is responsible for upgrading a Neo graph of version 12.2 to the latest schema
 * indexes: every schema index and uniqueness constraint that is not yet on the given index provider
 * is dropped and recreated on it.</p>
 */
public class NeoUpgrader12_2 implements NeoUpgrader {

    private static final Log log = LogFactory.getLog(NeoUpgrader12_2.class);

    private final RecreateIndexes recreateIndexes;
    private final String graphName;

    /**
     * @param indexProvider the target provider, e.g. "lucene+native-2.0"
     * @param checkConstraints false skips the length check of indexed strings for
     *                         lucene+native-2.0
     */
    public NeoUpgrader12_2(NeoGraphInterface graph, String indexProvider, boolean checkConstraints) {
        this.graphName = graph.getName();
        // One RecreateIndexes per upgrader; it keeps the index and constraint lists that the
        // getters below return.
        this.recreateIndexes = new RecreateIndexes(graph.getNativeGraph(), graphName, indexProvider, true, checkConstraints);
    }

    @Override
    public void upgrade() throws NeoUpgradeException {
        // RuntimeException is caught as well, so every failure of the reindex, checked or not,
        // reaches the caller as a NeoUpgradeException marked UPGRADE_122, with the original as its
        // cause.
        try {
            recreateIndexes.recreate();
        } catch (RecreateIndexes.ReindexException | RuntimeException e) {
            // Logged here with the model name, because the exception thrown next is not given the
            // name.
            log.error("upgrade 12.2 failed for model " + graphName, e);
            throw new NeoUpgradeException(e, NeoUpgradeException.UPGRADE_LOCATION.UPGRADE_122);
        }
    }

    /**
     * The constraints found before the upgrade, each flagged with what the upgrade did to it.
     */
    public List<ConstraintDefinitionImpl> getConstraints() {
        return recreateIndexes.getConstraints();
    }

    /**
     * The indexes found before the upgrade, each flagged with what the upgrade did to it.
     */
    public List<IndexDefinitionImpl> getIndexes() {
        return recreateIndexes.getIndexes();
    }
}
