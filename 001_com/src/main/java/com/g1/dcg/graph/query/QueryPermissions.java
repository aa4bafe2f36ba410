/*
 * Serializable JAXB holder of query permissions: an integer flag and a collection of query flags,
 * each written as a QueryFlag element inside a wrapper element.
 */
package com.g1.dcg.graph.query;

import java.io.Serializable;
import java.util.Collection;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Queries permission
 */
@XmlRootElement
@XmlType(name="QueryPermissions")
public class QueryPermissions implements Serializable {
	
	/**
	 * Starts at 0, not null.
	 */
	public Integer flag = 0;
	
	/**
	 * List of query flags
	 */
	@XmlElementWrapper
	@XmlElement(name="QueryFlag")
	public Collection<QueryFlag> queryFlags;

}
