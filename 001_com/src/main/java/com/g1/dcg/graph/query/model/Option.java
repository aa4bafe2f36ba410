/*
 * One setting as a name and value pair, both carried as XML attributes.
 */
package com.g1.dcg.graph.query.model;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAttribute;

public class Option implements Serializable {
    @XmlAttribute(name = "name")  public String name;
    @XmlAttribute(name = "value") public String value;
}
