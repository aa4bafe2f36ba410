package com.g1.dcg.graph.metadata;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * A property of a node type or relationship label as the services report it: its name and how
 * many elements hold it.
 */
@XmlRootElement
@XmlType(name = "GraphProperty")
@JsonIgnoreProperties(ignoreUnknown = true)
public class GraphProperty implements Serializable {
    private String name;
    /**
     * A long, so counts above Integer.MAX_VALUE still fit.
     */
    private long count;

    /**
     * No-argument constructor for JSON and XML binding; unknown JSON fields are skipped rather
     * than failing the read.
     */
    public GraphProperty() {
    }

    public GraphProperty(String name, long count) {
        this.name = name;
        this.count = count;
    }

    @Override
    public String toString() {
        // Renders as "age:12" for name age and count 12.
        return name + ':' + count;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public long getCount() {
        return count;
    }

    public void setCount(long count) {
        this.count = count;
    }
}
