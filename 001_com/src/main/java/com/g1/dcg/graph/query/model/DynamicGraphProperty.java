/*
 * Describes one dynamic graph property through XML attributes: its name, the field it reads, and
 * an exposed flag.
 */
package com.g1.dcg.graph.query.model;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

@XmlType(name = "dynamicGraphProperty")
public class DynamicGraphProperty implements Serializable {
    @XmlAttribute(name = "name")      public String name;
    @XmlAttribute(name = "fieldName") public String fieldName;
    /**
     * A primitive flag, so it stays false when the attribute is absent.
     */
    @XmlAttribute(name = "exposed")   public boolean exposed;
}
