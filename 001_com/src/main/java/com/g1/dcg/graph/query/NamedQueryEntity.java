/*
 * XML-bound, serializable holder for a saved query, carrying a rule model, a custom model, or
 * both; NamedQuery uses the custom model when both are set.
 */
package com.g1.dcg.graph.query;

import com.g1.dcg.graph.query.model.CustomQueryModel;
import com.g1.dcg.graph.query.model.RuleQueryModel;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement(name = "NamedQuery")
@XmlType(name = "NamedQuery")
public class NamedQueryEntity implements Serializable {
    public RuleQueryModel ruleQuery;
    public CustomQueryModel customQuery;

}
