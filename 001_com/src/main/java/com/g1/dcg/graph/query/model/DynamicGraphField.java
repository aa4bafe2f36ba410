/*
 * Binds one named, typed field to its dynamic graph properties, mapped from XML attributes and
 * JSON property names.
 */
package com.g1.dcg.graph.query.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.List;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;

public class DynamicGraphField implements Serializable {
    @JsonProperty("name")                   @XmlAttribute(name = "name") public String name;
    @JsonProperty("type")                   @XmlAttribute(name = "type") public String type;
    /**
     * There is no wrapper element here, so each dynamicGraphProperty element sits directly under
     * the field.
     */
    @XmlElement(name = "dynamicGraphProperty")                           public List<DynamicGraphProperty> dynamicGraphProperty;
}
