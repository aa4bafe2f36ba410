/*
 * Serializable bean that describes one graph property: its name, a count, a type string and its
 * index type. It is exposed to XML and JSON binding, and unknown JSON fields are ignored on input.
 * Values come either from the four-argument constructor or from setters after the no-argument one.
 */
package com.g1.dcg.graph.metadata;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.Serializable;

import javax.jws.WebMethod;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement
@XmlType(name = "TypedGraphProperty")
@JsonIgnoreProperties(ignoreUnknown = true)
public class TypedGraphProperty implements Serializable {
	private String name;
	private long count;
	private String type;
	private PropertyIndexType indexType;
	
	public TypedGraphProperty() {
	}
	
	public TypedGraphProperty(String name, long count, String type, PropertyIndexType propertyIndexType) {
		this.name = name;
		this.count = count;
		this.type = type;
		this.indexType = propertyIndexType;
	}
	
	/**
	 * Returns the same value as getIndexType, but is hidden from JSON and excluded from the web
	 * service, so the index type is not published twice under two names.
	 */
	@JsonIgnore
	@WebMethod(exclude=true)
	public PropertyIndexType getPropertyIndexType() {
		return indexType;
	}

	@Override
	public String toString() {
		// Name age, type long, index type X and count 5 print as age(long:X):5.
		return name + '(' + type + ':' + indexType + "):" + count;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public long getCount() {
		return count;
	}

	public void setCount(long count) {
		this.count = count;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public PropertyIndexType getIndexType() {
		return indexType;
	}

	public void setIndexType(PropertyIndexType indexType) {
		this.indexType = indexType;
	}
}
