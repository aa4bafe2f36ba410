/*
 * Batches property changes for one graph element and serializes with JAXB as a graph operation.
 * Each add method builds a PropertyOperation through its factory and appends it, then returns this
 * so calls can be chained. The order of the list is the order of the calls.
 */
package com.g1.dcg.graph.operations;

import com.g1.dcg.graph.metadata.PropertyIndexType;

import java.util.ArrayList;
import java.util.Collection;

import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement
@XmlType(name = "PropertyOperations")
public class PropertyOperations extends GraphOperation {

    /**
     * Null after the no-argument constructor. The identifier constructor sets it to an empty
     * ArrayList.
     */
    public Collection<PropertyOperation> propertyOperationCollection;

    /**
     * For JAXB: leaves both the identifier and the collection null, so the add methods throw
     * NullPointerException until a collection is set.
     */
    public PropertyOperations(){
        // no-op
    }

    public PropertyOperations(final GraphElementIdentifier graphElementIdentifier) {
        super(graphElementIdentifier);
        this.propertyOperationCollection = new ArrayList<>();
    }

    /**
     * Appends at the end. For example, new PropertyOperations(id).addAddOperation("a",
     * 1).addRemoveOperation("b") holds the ADD for "a" first and then the REMOVE for "b".
     */
    public PropertyOperations addPropertyOperation(final PropertyOperation propertyOperation) {
        propertyOperationCollection.add(propertyOperation);
        return this;
    }

    /**
     * The overloads without an index type leave propertyIndexType null on the new entry.
     */
    public PropertyOperations addAddOperation(final String key, final Object value) {
        addPropertyOperation(PropertyOperation.newAddOperation(key, value));
        return this;
    }

    public PropertyOperations addAddOperation(final String key, final Object value, final PropertyIndexType indexType) {
        addPropertyOperation(PropertyOperation.newAddOperation(key, value, indexType));
        return this;
    }

    public PropertyOperations addModifyOperation(final String key, final Object value) {
        addPropertyOperation(PropertyOperation.newModifyOperation(key, value));
        return this;
    }

    public PropertyOperations addModifyOperation(final String key, final Object value, final PropertyIndexType indexType) {
        addPropertyOperation(PropertyOperation.newModifyOperation(key, value, indexType));
        return this;
    }

    public PropertyOperations addRemoveOperation(final String key) {
        addPropertyOperation(PropertyOperation.newRemoveOperation(key));
        return this;
    }

    @Override
    public String toString() {
        // Reports only the number of entries, and a null collection counts as 0.
        return "size = " + ((propertyOperationCollection == null) ? 0 : propertyOperationCollection.size());
    }
}
