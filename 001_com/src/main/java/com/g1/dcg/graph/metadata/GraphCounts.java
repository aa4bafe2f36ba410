/*
 * Holds the node and edge totals for a named graph as a serializable value with a JAXB
 * root-element mapping. Two instances are equal when the name and both counts match, and toString
 * gives the object's JSON form.
 */
package com.g1.dcg.graph.metadata;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement
@XmlType(name = "GraphCounts")
public class GraphCounts implements Serializable {

    private String graphName;
    private long nodeCount;
    private long edgeCount;

    public GraphCounts() {
    }

    public GraphCounts(String graphName, long nodeCount, long edgeCount) {
        this.graphName = graphName;
        this.nodeCount = nodeCount;
        this.edgeCount = edgeCount;
    }

    /**
     * Serializes through a new ObjectMapper on each call, reading the getters. If Jackson throws
     * JsonProcessingException, the error is swallowed and the hand-built string below is returned
     * instead.
     */
    public String toString() {
        ObjectMapper objectMapper = new ObjectMapper();
        try {
            return objectMapper.writeValueAsString(this);
        } catch (JsonProcessingException e) {
            //do nothing, just use the prepared string below
        }
        // Fallback form, e.g. name g with 3 nodes and 5 edges gives GraphCounts{graphName:"g",
        // nodeCount:3, edgeCount:5}.
        return "GraphCounts{" +
                "graphName:\"" + graphName + '"' +
                ", nodeCount:" + nodeCount +
                ", edgeCount:" + edgeCount +
                '}';
    }

    public String getGraphName() {
        return graphName;
    }

    public void setGraphName(String graphName) {
        this.graphName = graphName;
    }

    public long getNodeCount() {
        return nodeCount;
    }

    public void setNodeCount(long nodeCount) {
        this.nodeCount = nodeCount;
    }

    public long getEdgeCount() {
        return edgeCount;
    }

    public void setEdgeCount(long edgeCount) {
        this.edgeCount = edgeCount;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (!(o instanceof GraphCounts))
            return false;

        GraphCounts that = (GraphCounts) o;

        if (getNodeCount() != that.getNodeCount())
            return false;
        if (getEdgeCount() != that.getEdgeCount())
            return false;
        // Compares names null-safely, so two null names count as equal.
        return getGraphName() != null ? getGraphName().equals(that.getGraphName()) : that.getGraphName() == null;

    }

    @Override
    public int hashCode() {
        int result = getGraphName() != null ? getGraphName().hashCode() : 0;
        // Folds each 64-bit count into an int by XOR of its high and low halves, e.g. 5 stays 5
        // while 2^32 gives 1. It uses the same three fields as equals, so equal objects hash
        // alike.
        result = 31 * result + (int) (getNodeCount() ^ (getNodeCount() >>> 32));
        result = 31 * result + (int) (getEdgeCount() ^ (getEdgeCount() >>> 32));
        return result;
    }
}
