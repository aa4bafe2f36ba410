/*
 * Describes an input field by name, type, required flag and simple type as child elements, with
 * required kept as text.
 */
package com.g1.dcg.graph.query.model;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "field")
public class Field implements Serializable {
	@XmlElement     public String           name;
	@XmlElement     public String           type;
	@XmlElement     public String           required;
	@XmlElement     public SimpleFieldType  simpleFieldType;
}
