/*
 * Describes one node type in a graph's schema: its name, how many nodes carry it, its properties
 * held by PropertiesElement, a free-form extra data map and its virtual properties, mapped for
 * both XML and JSON. Unknown JSON fields are ignored when reading.
 */
package com.g1.dcg.graph.metadata;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.Collection;
import java.util.Map;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlType;

/**
 * Nodes schema
 */
@XmlType(name = "NodeType")
@JsonIgnoreProperties(ignoreUnknown = true)
public class NodeType extends PropertiesElement {
    private long count;
    private String type;
    private Map<String,Object> extraData;
    private Collection<GraphVirtualProperty> virtualProperties;

    public NodeType() {
    }

    /**
     * Leaves virtualProperties null; they are set only through setVirtualProperties.
     */
    public NodeType(long count, String type, Collection<GraphProperty> properties, Map<String,Object> extraData) {
        super(properties);
        this.count = count;
        this.type = type;
        this.extraData = extraData;
    }

    /**
     * Reports the type name as the container type; JsonIgnore keeps it out of JSON, where type
     * already carries the same value.
     */
    @JsonIgnore
    @Override
    public String getContainerType() {
        return this.type;
    }

    /**
     * Prints the name and count, for example Person:42.
     */
    @Override
    public String toString() {
        return type + ':' + count;
    }

    public long getCount() {
        return count;
    }

    public void setCount(long count) {
        this.count = count;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public Map<String, Object> getExtraData() {
        return extraData;
    }

    public void setExtraData(Map<String, Object> extraData) {
        this.extraData = extraData;
    }

    @XmlElementWrapper
    @XmlElement(name = "virtualProperty")
    public Collection<GraphVirtualProperty> getVirtualProperties() {
        return virtualProperties;
    }

    public void setVirtualProperties(Collection<GraphVirtualProperty> virtualProperties) {
        this.virtualProperties = virtualProperties;
    }
}
