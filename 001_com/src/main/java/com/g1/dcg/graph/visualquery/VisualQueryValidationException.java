/*
 * Signals a rejected visual query pattern, putting a fixed explanation before the given message.
 */
package com.g1.dcg.graph.visualquery;

import com.g1.dcg.graph.GraphException;

public class VisualQueryValidationException extends GraphException {

    public VisualQueryValidationException(String message) {
        super("Invalid or Not Supported Pattern: " + message );
    }

}
