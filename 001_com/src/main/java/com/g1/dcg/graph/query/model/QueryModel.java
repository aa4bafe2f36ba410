/*
 * Abstract base shared by the rule, named and custom query kinds. It carries their input fields,
 * output fields, dynamic graph fields and input data.
 */
package com.g1.dcg.graph.query.model;

import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

import java.io.Serializable;
import java.util.List;

import javax.xml.bind.annotation.XmlElement;

/**
 * JSON wraps each query in an object keyed ruleQuery, namedQuery or customQuery, and that key
 * chooses the subclass to build.
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, include=JsonTypeInfo.As.WRAPPER_OBJECT)
@JsonSubTypes({
    @JsonSubTypes.Type(value = RuleQueryModel.class,   name = "ruleQuery"),
    @JsonSubTypes.Type(value = NamedQueryModel.class,  name = "namedQuery"),
    @JsonSubTypes.Type(value = CustomQueryModel.class, name = "customQuery"),
})
public abstract class QueryModel implements Serializable {
	@XmlElement(name = "inputFields")       public List<Field>       inputFields;
	@XmlElement(name = "outputFields")      public List<OutputField> outputFields;
	@XmlElement(name = "dynamicGraphFields")public DynamicGraphFields dynamicGraphFields;
	@XmlElement(name = "inputData")         public InputData         inputData;
}
