/*
 * Refers to a query by the name held in its name attribute.
 */
package com.g1.dcg.graph.query.model;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

@XmlType(name = "namedQuery")
public class NamedQueryModel extends QueryModel {
	@XmlAttribute public String name;
}
