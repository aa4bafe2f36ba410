/*
 * Holds one simple type name as a child name element.
 */
package com.g1.dcg.graph.query.model;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlElement;

public class SimpleFieldType implements Serializable {
	@XmlElement public String name;
}
