/*
 * Describes a graph entity by id and type, with maps for properties and options; a node's identity
 * is its "type:id" string.
 */
package com.g1.component.graph;

import java.util.HashMap;
import java.util.Map;

public class Node {
    String id;
    String idEncoded;
    String name;
    String type;
    boolean typeAsFieldValue;
    final Map<String, String> propertyNames = new HashMap<String, String>();
    final Map<String, String> propertyPaths = new HashMap<String, String>();
    final Map<String, Object> nodeOptions = new HashMap<String, Object>();
    boolean initialLoad;
    boolean isMaster;

    /**
     * Initial loads always use NEVER_OVERWRITE. Otherwise it returns the value stored under
     * "updateExistingItem", or null when none was stored.
     */
    WriteToGraphSettings.UpdateOptions getUpdateOption() {
        return initialLoad ?
                WriteToGraphSettings.UpdateOptions.NEVER_OVERWRITE :
                (WriteToGraphSettings.UpdateOptions) nodeOptions.get("updateExistingItem");
    }

    @Override
    public int hashCode() {
        // Hash and equality both rest on toString, so changing id or type after the node is used
        // as a set member or map key breaks lookup.
        return toString().hashCode();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        Node other = (Node) o;

        return this.toString().equals(other.toString());
    }

    @Override
    public String toString() {
        // Type "Person" with id "7" gives "Person:7". A null type gives just the id, and a null id
        // prints as "null".
        return "" +
                (type == null ? "" : type + ':') +
                id;
    }
}
