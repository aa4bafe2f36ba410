/*
 * Describes one change to a single property: the operation kind, the key, an optional value and an
 * optional index type. Factory methods build each kind, and most of them are package-private.
 */
package com.g1.dcg.graph.operations;

import com.g1.dcg.graph.metadata.PropertyIndexType;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlType;

@XmlType(name = "PropertyOperation")
public class PropertyOperation implements Serializable {

    /**
     * Values stored in operationType. DcgPropertyOperations writes the same strings as literals.
     */
    public static final String ADD = "ADD";
    public static final String MODIFY = "MODIFY";
    public static final String REMOVE = "REMOVE";

    public String key;

    public Object value;

    public String operationType;

    /**
     * Null unless an index-taking factory supplies one.
     */
    public PropertyIndexType propertyIndexType;

    /**
     * Public no-argument constructor for JAXB and for direct field setting; all fields start null.
     */
    public PropertyOperation(){}

    private PropertyOperation(final String key, final Object value, final String operationType) {
        this.key = key;
        this.value = value;
        this.operationType = operationType;
    }

    private PropertyOperation(final String key, final Object value, final String operationType, final PropertyIndexType propertyIndexType) {
        this(key, value, operationType);
        this.propertyIndexType = propertyIndexType;
    }

    /**
     * Package-private and passes a null index type. Only the index-taking add overload is public.
     */
    static PropertyOperation newAddOperation(final String key, final Object value) {
        return new PropertyOperation(key, value, ADD, null);
    }

    public static PropertyOperation newAddOperation(final String key, final Object value, final PropertyIndexType propertyIndexType) {
        return new PropertyOperation(key, value, ADD, propertyIndexType);
    }

    /**
     * Goes through the three-argument constructor, so propertyIndexType stays null.
     */
    static PropertyOperation newModifyOperation(final String key, final Object value) {
        return new PropertyOperation(key, value, MODIFY);
    }

    static PropertyOperation newModifyOperation(final String key, final Object value, final PropertyIndexType propertyIndexType) {
        return new PropertyOperation(key, value, MODIFY, propertyIndexType);
    }

    /**
     * The value is always null for a removal.
     */
    static PropertyOperation newRemoveOperation(final String key) {
        return new PropertyOperation(key, null, REMOVE);
    }

    @Override
    public String toString() {
        // A modify of key "age" to 42 with no index type prints "MODIFY age(42,null)".
        return operationType  + " " + key + "(" + value + ","+propertyIndexType+")";
    }
}
