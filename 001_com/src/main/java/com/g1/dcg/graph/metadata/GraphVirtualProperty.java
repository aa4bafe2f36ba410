package com.g1.dcg.graph.metadata;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * A virtual property of a node type or relationship label as the services report it: its name and
 * the value that defines it.
 */
@XmlRootElement
@XmlType(name = "GraphVirtualProperty")
@JsonIgnoreProperties(ignoreUnknown = true)
public class GraphVirtualProperty implements Serializable {
    private String name;
    private String value;

    /**
     * No-argument constructor for JSON and XML binding, which fill the fields through the setters.
     */
    public GraphVirtualProperty() {
    }

    public GraphVirtualProperty(String name, String value) {
        this.name = name;
        this.value = value;
    }

    @Override
    public String toString() {
        // Renders as "v:x" for name v and value x; the value may hold colons itself, so the text
        // cannot be split back reliably.
        return name + ':' + value;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
