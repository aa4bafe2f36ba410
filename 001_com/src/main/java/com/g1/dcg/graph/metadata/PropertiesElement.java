/*
 * Base for schema entries that own a property list, such as NodeType, leaving each subclass to
 * name its container through getContainerType.
 */
package com.g1.dcg.graph.metadata;

import java.io.Serializable;
import java.util.Collection;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlType;

/**
 * @see {@link NodeType} and {@link EdgeLabel}
 */
@XmlType(name = "PropertiesElement")
public abstract class PropertiesElement implements Serializable {
    private Collection<GraphProperty> properties;

    public PropertiesElement() {

    }

    PropertiesElement(Collection<GraphProperty> properties) {
        this.properties = properties;
    }

    public abstract String getContainerType();

    /**
     * In XML the list is wrapped in one element with one property child per entry.
     */
    @XmlElementWrapper
    @XmlElement(name = "property")
    public Collection<GraphProperty> getProperties() {
        return properties;
    }

    public void setProperties(Collection<GraphProperty> properties) {
        this.properties = properties;
    }

}
