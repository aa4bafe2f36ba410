/*
 * Query kind whose body is a single rule under a rule element.
 */
package com.g1.dcg.graph.query.model;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlType(name = "ruleQuery")
public class RuleQueryModel extends QueryModel {
	@XmlElement(name = "rule") public Rule rule;
}
