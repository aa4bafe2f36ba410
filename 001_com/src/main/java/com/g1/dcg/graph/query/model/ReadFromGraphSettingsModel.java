/*
 * Settings document for reading from a graph: a graph name plus a list of rule, custom or named
 * queries, in the same shape as the query graph settings.
 */
package com.g1.dcg.graph.query.model;

import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.fasterxml.jackson.annotation.JsonTypeName;

import java.io.Serializable;
import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlElements;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * JSON wraps the whole object under the ReadFromGraphSettings key.
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, include=JsonTypeInfo.As.WRAPPER_OBJECT)
@JsonTypeName("ReadFromGraphSettings")
@XmlRootElement
@XmlType(name = "ReadFromGraphSettings")
public class ReadFromGraphSettingsModel implements Serializable {
	@XmlElement(name = "graph") public GraphWrapper graph;
	
	/**
	 * The name of each child of queries picks its query subclass.
	 */
	@XmlElementWrapper(name = "queries")
    @XmlElements({
    	@XmlElement(name = "ruleQuery",   type = RuleQueryModel.class),
    	@XmlElement(name = "customQuery", type = CustomQueryModel.class),
    	@XmlElement(name = "namedQuery",  type = NamedQueryModel.class),
    }) public List<QueryModel> queries;
}
