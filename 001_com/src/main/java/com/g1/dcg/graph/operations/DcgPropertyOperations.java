/*
 * Collects property changes for one graph element as ADD, MODIFY or REMOVE entries, in call order.
 * It also converts generic identifiers into DCG-specific ones.
 */
package com.g1.dcg.graph.operations;

import java.util.ArrayList;

public class DcgPropertyOperations extends PropertyOperations {

    /**
     * Sets the inherited fields directly rather than through the superclass constructor, giving an
     * empty ArrayList.
     */
    public DcgPropertyOperations(final GraphElementIdentifier elementIdentifier) {
        this.graphElementIdentifier = elementIdentifier;
        this.propertyOperationCollection = new ArrayList<PropertyOperation>();
    }

    /**
     * Unlike the inherited addAddOperation, this sets no property index type and returns nothing,
     * so calls cannot be chained.
     */
    public void newAddPropertyOperation(final String key, final Object value) {
        final PropertyOperation operation = new PropertyOperation();
        operation.operationType = "ADD";
        operation.key = key;
        operation.value = value;
        this.propertyOperationCollection.add(operation);
    }

    public void newModifyPropertyOperation(final String key, final Object value) {
        final PropertyOperation operation = new PropertyOperation();
        operation.operationType = "MODIFY";
        operation.key = key;
        operation.value = value;
        this.propertyOperationCollection.add(operation);
    }

    /**
     * The value stays null, because a removal needs only the key.
     */
    public void newRemovePropertyOperation(final String key) {
        final PropertyOperation operation = new PropertyOperation();
        operation.operationType = "REMOVE";
        operation.key = key;
        this.propertyOperationCollection.add(operation);
    }

    /**
     * Edges are checked before nodes. Any other identifier type throws IllegalArgumentException.
     */
    public static DcgElementIdentifier toDcgIdentifier(GraphElementIdentifier graphElementIdentifier) {
        if (graphElementIdentifier instanceof EdgeIdentifier) {
            return DcgEdgeIdentifier.newDcgEdgeIdentifier(graphElementIdentifier);
        }
        if (graphElementIdentifier instanceof NodeIdentifier) {
            return DcgNodeIdentifier.newDcgNodeIdentifier(graphElementIdentifier);
        }
        throw new IllegalArgumentException("Unsupported argument type: " + graphElementIdentifier.getClass().getName());
    }
}
