/*
 * Describes one node of a visual query pattern: the entity types it may match, its name and
 * whether it is returned, plus the filters and display label it inherits from QueryElement.
 */
package com.g1.dcg.graph.visualquery;

import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlElements;

/**
 * Model for query nodes
 */
public class QueryNode extends QueryElement {

	/**
	 * In JSON each type is wrapped in an object keyed type. In XML the types appear as patterntype
	 * elements inside patterntypes. The list starts empty rather than null.
	 */
	@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.WRAPPER_OBJECT)
	@JsonSubTypes({ @JsonSubTypes.Type(value = EntityType.class, name = "type") })
	@XmlElementWrapper(name = "patterntypes")
	@XmlElements({ @XmlElement(name = "patterntype", type = EntityType.class) })
	public List<EntityType> types = new ArrayList<EntityType>();

	/**
	 * Defaults to true, so a node is returned unless the request turns this off.
	 */
	@XmlAttribute(name = "includeInResults")
	public boolean includeInResults = true;

	@XmlElement(name = "name")
	public String name;
}
