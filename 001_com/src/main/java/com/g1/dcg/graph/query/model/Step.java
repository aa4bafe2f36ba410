/*
 * Describes one traversal step from one point to another in a given direction, with a dedup flag,
 * an iteration count, result settings, filters, labels and entity types.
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

public class Step implements Serializable {
	@XmlAttribute(name = "from")          public String from;
	@XmlAttribute(name = "to")            public String to;
	@XmlAttribute(name = "direction")     public String direction;
	@XmlAttribute(name = "dedup")         public boolean dedup;
	/**
	 * Kept as text, so any string is accepted; toString only checks whether it is exactly "1".
	 */
	@XmlAttribute(name = "iterations")    public String iterations;
	@XmlElement  (name = "results")       public Results results;
	@XmlElement  (name = "filters")       public Filter filters;
	
	/**
	 * In JSON each label is wrapped in an object keyed label; in XML each is a label element
	 * inside a labels wrapper.
	 */
	@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, include=JsonTypeInfo.As.WRAPPER_OBJECT)
	//Can be more than one.
	@JsonSubTypes({
	       @JsonSubTypes.Type(value = Label.class, name = "label"),
	})
    @XmlElementWrapper(name = "labels")
    @XmlElements({
    	@XmlElement(name = "label", type = Label.class)
    })
    public List<Label> labels;

    @JsonTypeInfo(use = JsonTypeInfo.Id.NAME, include=JsonTypeInfo.As.WRAPPER_OBJECT)
    @JsonSubTypes({
           @JsonSubTypes.Type(value = EntityType.class, name = "type"),
    })
    @XmlElementWrapper(name = "types")
    @XmlElements({
    	@XmlElement(name = "type", type = EntityType.class)
    })
    public List<EntityType> types;
    
    /**
     * Appends " x" and the count unless iterations is exactly "1". For example, from a, direction
     * out, to b and iterations 3 give "from a direction out to b x3", while a null count gives "
     * xnull".
     */
    public String toString() {
    	return "from " + from + " direction " + direction + " to " + to + ("1".equals(iterations) ? "" : (" x" + iterations));
    }
}
