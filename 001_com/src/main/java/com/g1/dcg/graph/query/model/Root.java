/*
 * Describes the starting vertex of a rule: how to look it up through two property name, value and
 * source triples, which entity types to check, which filters apply and how results are reported.
 */
package com.g1.dcg.graph.query.model;

import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

import java.io.Serializable;
import java.util.List;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlElements;
import javax.xml.bind.annotation.XmlType;

@XmlType(name = "root")
public class Root implements Serializable {
	@XmlAttribute(name = "source")                public String  source;
	@XmlAttribute(name = "searchType")            public String  searchType;
	@XmlAttribute(name = "propertyName")          public String  propertyName;
	/**
	 * Pairs with propertyValue2 and valueSource2 to form a second property match alongside the
	 * first triple.
	 */
	@XmlAttribute(name = "propertyName2")         public String  propertyName2;
	@XmlAttribute(name = "propertyValue")         public String  propertyValue;
	@XmlAttribute(name = "propertyValue2")        public String  propertyValue2;
	/**
	 * Kept as plain text; no helper here interprets it, unlike the valueSource of Expression.
	 */
	@XmlAttribute(name = "valueSource")           public String  valueSource;
	@XmlAttribute(name = "valueSource2")          public String  valueSource2;
	@XmlAttribute(name = "searchMetric")          public String  searchMetric;
	/**
	 * A primitive flag, so it reads false when the attribute is absent.
	 */
	@XmlAttribute(name = "includePartialTraversal")
	                                              public boolean includePartialTraversal;
	@XmlElement(name = "results") public Results results;
	@XmlElement(name = "filters") public Filter  filters;
	/**
	 * Types of nodes/edges that should be checked for the root vertex.
	 */
	@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, include=JsonTypeInfo.As.WRAPPER_OBJECT)
    @JsonSubTypes({
	       @JsonSubTypes.Type(value = EntityType.class, name = "type"),
	})
    @XmlElementWrapper(name = "types")
    @XmlElements({
    	@XmlElement(name = "type", type = EntityType.class)
    }) public List<EntityType> types;
}
