/*
 * Holds one slot for each of the three query kinds.
 */
package com.g1.dcg.graph.query.model;

import java.io.Serializable;

public class QueryModelWrapper implements Serializable {
	public CustomQueryModel customQuery;
	public RuleQueryModel   ruleQuery;
	public NamedQueryModel  namedQuery;
}
