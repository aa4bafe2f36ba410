/*
 * Merge source: a group-by property with its id and type, or a set of listed entity nodes.
 */
package com.g1.component.graph;

import java.util.HashSet;
import java.util.Set;

public class MergeSourceEntity {
    public String sourceEntityType;
    public String sourceEntityId;
    String groupByProperty;
    final Set<Node> entities = new HashSet<Node>();
    boolean typeAsFieldValue;
}
