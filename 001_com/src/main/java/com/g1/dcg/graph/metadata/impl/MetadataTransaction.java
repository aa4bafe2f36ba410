/*
 * Carries one set of metadata changes through a graph transaction in two steps. beforeCommit
 * applies schema changes to the cache and writes the result to the store; finish, after setSuccess
 * and setFailure, commits security operations on success, ends the cache transaction, dispatches a
 * SchemaChangeEvent synchronously and calls replaceStoreComplete. Both steps do nothing unless
 * metadataChanges reports a schema change, and finish gathers every failure into one
 * RuntimeException thrown at the end.
 */
package com.g1.dcg.graph.metadata.impl;

import com.g1.dcg.graph.GraphEngineFactory;
import com.g1.dcg.graph.metadata.cache.CachedSchema;
import com.g1.dcg.graph.metadata.cache.MetadataCache;
import com.g1.dcg.graph.metadata.changes.MetadataChanges;
import com.g1.dcg.graph.security.GraphSecurity;
import com.g1.dcg.graph.security.operations.SecurityOperations;
import com.g1.dcg.graph.util.ExceptionUtil;
import com.pb.spectrum.api.event.ProductEventException;
import com.pb.spectrum.api.event.ProductEventManager;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

class MetadataTransaction {
    private static final Log log = LogFactory.getLog(MetadataTransaction.class);

    final MetadataChanges metadataChanges;
    private final SecurityOperations securityOperations;

    private final ProductEventManager productEventManager;

    private boolean success;
    private boolean failure;
    private boolean persisted;
    private boolean schemaLocked;

    private CachedSchema changedMetadata;

    private MetadataStore.ReplaceStoreResult replaceStoreResult;

    MetadataTransaction(MetadataChanges metadataChanges, GraphSecurity modelSecurity, ProductEventManager productEventManager) {
        this.metadataChanges = metadataChanges;
        this.securityOperations = new SecurityOperations(modelSecurity);

        this.productEventManager = productEventManager;
    }

    /**
     * Both flags count: setSuccess(true) followed by a failed security commit, which sets failure,
     * makes this false for the cache call in finish.
     */
    private boolean isSuccess() {
        return success && !failure;
    }

    void setSuccess(boolean success) {
        this.success = success;
    }

    void setFailure(boolean failure) {
        this.failure = failure;
    }

    /**
     * Call this before the main transaction commit: applies the schema changes to the cache and persists them.
     */
    void beforeCommit(MetadataCache cache, MetadataStore persistence) {
        // persisted is set only when the store reports wasPersisted true, so a call after a
        // non-persisting write is still allowed.
        if (persisted) {
            // Let's never persist twice
            throw new IllegalStateException("Metadata changes already persisted");
        }

        if (this.metadataChanges.isSchemaChanged()) {
            // Set before applyChanges, so finish passes true to the cache even when applyChanges
            // throws.
            this.schemaLocked = true;
            this.changedMetadata = cache.applyChanges(this.metadataChanges, securityOperations);

            replaceStoreResult = persistence.replaceStore(this.changedMetadata.asGraphMetadataImpl(), this.metadataChanges);
            persisted = replaceStoreResult.wasPersisted();
        }
    }

    public void finish(String graphName, MetadataCache metadataCache, MetadataStore metadataStore) {
        if (this.metadataChanges.isSchemaChanged()) {
            RuntimeException exception = null;
            try {
                if (isSuccess()) {
                    securityOperations.commitOperations();
                }
            } catch (RuntimeException ex) {
                this.failure = true;
                exception = ex;
            } finally {
                // Runs in finally so the cache transaction always ends; isSuccess is read again
                // here and reflects a failure set by the catch above.
                metadataCache.finishTransaction(changedMetadata, isSuccess(), this.schemaLocked);

                // changedMetadata stays null when beforeCommit never ran or applyChanges threw,
                // and then no event is sent; otherwise the event goes out whatever the outcome.
                if (changedMetadata != null && this.metadataChanges.isSchemaChanged()) {
                    try {
                        final String message = "Dispatching schema change event for model: " + graphName;
                        // The same message is logged at info level when HA_MODE is set and at
                        // debug level otherwise.
                        if (GraphEngineFactory.HA_MODE) {
                            log.info(message);
                        } else {
                            log.debug(message);
                        }
                        productEventManager.dispatchSynch(new SchemaChangeEvent(graphName));
                    } catch (RuntimeException | ProductEventException ex) {
                        // The first failure becomes the exception to throw and later ones are
                        // attached as suppressed, so none of them is lost.
                        if (exception == null) {
                            exception = new RuntimeException("Exception dispatching SchemaChangeEvent for model " + graphName +
                                                             ": " + ExceptionUtil.getMessage(ex), ex);
                        } else {
                            exception.addSuppressed(ex);
                        }
                    }
                }

                try {
                    // Called even when beforeCommit never set replaceStoreResult, so the store
                    // receives null in that case.
                    metadataStore.replaceStoreComplete(replaceStoreResult, this.metadataChanges);
                } catch (RuntimeException ex) {
                    if (exception == null) {
                        exception = new RuntimeException("Exception calling replaceStoreComplete for " + graphName +
                                                         ": " + ExceptionUtil.getMessage(ex), ex);
                    } else {
                        exception.addSuppressed(ex);
                    }
                }
            }
            // Rethrown only after the cache, event and store cleanup have all been attempted.
            if (exception != null) {
                throw exception;
            }
        }
    }
}
