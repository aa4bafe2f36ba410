/*
 * Top-level QueryGraphSettings document that names a graph and lists queries of the three query
 * kinds. A static factory builds one from a graph name and a wrapper, keeping one query from that
 * wrapper.
 */
package com.g1.dcg.graph.query.model;

import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.fasterxml.jackson.annotation.JsonTypeName;

import java.io.Serializable;
import java.util.Collections;
import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlElements;
import javax.xml.bind.annotation.XmlRootElement;

@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, include=JsonTypeInfo.As.WRAPPER_OBJECT)
@JsonTypeName("QueryGraphSettings")
@XmlRootElement(name = "QueryGraphSettings")
public class QueryGraphSettingsModel implements Serializable {
	@XmlElement(name = "graph") public GraphWrapper graph;
	
	/**
	 * Inside the queries wrapper, each element name selects the subclass, e.g. a customQuery
	 * element becomes a CustomQueryModel.
	 */
	@XmlElementWrapper(name = "queries")
    @XmlElements({
    	@XmlElement(name = "ruleQuery",   type = RuleQueryModel.class),
    	@XmlElement(name = "customQuery", type = CustomQueryModel.class),
    	@XmlElement(name = "namedQuery",  type = NamedQueryModel.class),
    }) public List<QueryModel> queries;
	 
	public static QueryGraphSettingsModel asQueryGraphSettingsModel(final String graphName, QueryModelWrapper model) {
		final QueryGraphSettingsModel output = new QueryGraphSettingsModel();
		output.graph = new GraphWrapper();
		output.graph.name = graphName;
		
		// Picks the custom query first, then the rule query, then the named query. If all three
		// are null, the list holds a single null.
		final QueryModel mod =
				model.customQuery != null ? model.customQuery :
				model.ruleQuery   != null ? model.ruleQuery :
				                            model.namedQuery;
		
		// singletonList yields an unmodifiable one-element list, so callers cannot add queries to
		// it.
		output.queries = Collections.singletonList(mod);
		
		return output;
	}
}
