/*
 * Signals a write attempted through the read-only wrappers; carries only a message.
 */
package com.g1.dcg.graph.neo4j.readonly;

import com.g1.dcg.graph.GraphException;

class ReadOnlyGraphException extends GraphException {

    ReadOnlyGraphException(String message) {
        super(message);
    }
}
