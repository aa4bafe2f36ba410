/*
 * Serializable, XML-bound bean that holds one pair of node types joined by an edge, with the
 * number of such connections counted. It is built empty for binding frameworks, or from all three
 * values.
 */
package com.g1.dcg.graph.metadata;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement
@XmlType(name = "RelationshipNodesType")
public class RelationshipNodesType implements Serializable{
	private String fromType;
	private String toType;
	private long count;
	
	public RelationshipNodesType(){}
	
	public RelationshipNodesType(String fromType,String toType,long count)
	{
		this.fromType = fromType;
		this.toType = toType;
		this.count = count;
	}
	@Override
	public String toString() {
		// A pair from Person to City counted 3 times prints as Person->City:3.
		return fromType + "->" + toType + ':' + count;
	}
	
	public String getFromType() {
		return fromType;
	}

	public void setFromType(String fromType) {
		this.fromType = fromType;
	}

	public String getToType() {
		return toType;
	}

	public void setToType(String toType) {
		this.toType = toType;
	}

	
	public long getCount() {
		return count;
	}

	public void setCount(long count) {
		this.count = count;
	}	
}
