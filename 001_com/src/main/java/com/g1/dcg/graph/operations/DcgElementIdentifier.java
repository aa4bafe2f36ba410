/*
 * Lets node and edge identifiers each produce their matching DCG property container.
 */
package com.g1.dcg.graph.operations;

import com.g1.dcg.graph.DcgPropertyContainer;

public interface DcgElementIdentifier {
    DcgPropertyContainer asDcgPropertyContainer();
}
