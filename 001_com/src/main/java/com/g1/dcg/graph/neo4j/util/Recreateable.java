/*
 * Per-definition flags that a reindex run reads and sets: shouldRecreate starts true and is
 * cleared for definitions already on the requested provider, while dropped and created record
 * completed schema changes.
 */
package com.g1.dcg.graph.neo4j.util;

public class Recreateable {

    private boolean shouldRecreate = true;
    protected boolean dropped;
    protected boolean created;

    public boolean shouldRecreate() {
        return shouldRecreate;
    }

    public void setShouldRecreate( boolean b ) {
        this.shouldRecreate = b;
    }

    public boolean isDropped() {
        return this.dropped;
    }

    public void setDropped( boolean dropped ) {
        this.dropped = dropped;
    }

    public boolean isCreated() {
        return created;
    }

    public void setCreated( boolean created ) {
        this.created = created;
    }
}
