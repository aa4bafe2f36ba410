/*
 * Holds a raw Gremlin query string as one query kind.
 */
package com.g1.dcg.graph.query.model;

import javax.xml.bind.annotation.XmlType;

@XmlType(name = "customQuery")
public class CustomQueryModel extends QueryModel {
	public String gremlin;

}
