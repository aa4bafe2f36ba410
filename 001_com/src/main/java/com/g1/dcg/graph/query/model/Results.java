/*
 * Four result settings held as XML attributes: a path, a name, and the nameAsType and isList
 * flags, which default to false when absent.
 */
package com.g1.dcg.graph.query.model;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

@XmlType(name = "results")
public class Results implements Serializable {
	@XmlAttribute(name = "path")       public String path;
	@XmlAttribute(name = "name")       public String name;
	@XmlAttribute(name = "nameAsType") public boolean nameAsType;
	@XmlAttribute(name = "isList")     public boolean isList;
}
