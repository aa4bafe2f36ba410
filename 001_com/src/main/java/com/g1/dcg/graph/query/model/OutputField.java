/*
 * Package-private type with a single unannotated test string field.
 */
package com.g1.dcg.graph.query.model;

import java.io.Serializable;

class OutputField implements Serializable {
	public String test;
}
