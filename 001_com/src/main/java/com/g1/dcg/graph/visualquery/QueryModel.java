/*
 * Abstract root of a visual query, bound under the name patternQueryModel. In JSON the concrete
 * type is given by a wrapper key, and patternQuery is the only subtype registered.
 */
package com.g1.dcg.graph.visualquery;

import com.fasterxml.jackson.annotation.JsonRootName;
import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Model defining a visual query.
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.WRAPPER_OBJECT)
@JsonSubTypes({ @JsonSubTypes.Type(value = PatternQueryModel.class, name = "patternQuery") })
@JsonRootName("patternQueryModel")
@XmlType(name = "patternQueryModel")
public abstract class QueryModel implements Serializable {
    
	// Named input values for the query. It may be null; VisualQueryObjectReader then adds nothing
	// to the data map.
	@XmlElement(name = "inputData")
	public InputData inputData;
}
