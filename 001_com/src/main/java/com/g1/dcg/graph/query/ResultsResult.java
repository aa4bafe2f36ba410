/*
 * Where a step's result goes: its path, its name, whether the name is a type, and whether it is a
 * list.
 */
package com.g1.dcg.graph.query;

class ResultsResult{

	String path;
	String name;
	boolean nameAsType;
	boolean isList;

	@Override
	public String toString() {
		return "" + path + ((path!=null && !path.endsWith("/")) ? "/" : "") + name + (nameAsType ? "{type}" : "") + (isList ? "[]" : "");
	}
}
