/*
 * Wraps a single entity type name held in a value attribute.
 */
package com.g1.dcg.graph.query.model;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAttribute;

public class EntityType implements Serializable {
	@XmlAttribute(name = "value") public String value;
}
