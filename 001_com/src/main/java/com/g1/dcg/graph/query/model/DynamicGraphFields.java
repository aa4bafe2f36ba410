/*
 * Collects dynamic graph fields, each a repeated dynamicGraphField element with no wrapper.
 */
package com.g1.dcg.graph.query.model;

import java.io.Serializable;
import java.util.List;

import javax.xml.bind.annotation.XmlElement;

public class DynamicGraphFields implements Serializable {
    @XmlElement(name = "dynamicGraphField") public List<DynamicGraphField> dynamicGraphField;
}
