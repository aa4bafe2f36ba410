/*
 * Public-field holder for a subgraph request's node ids and edge ids.
 */
package com.g1.dcg.graph.stream;

import java.util.List;

public class SubGraphParams {
    public List<String> nodeIds;
    public List<EdgeIdWrapper> edgeIds; 
}
