/*
 * Chooses a Query implementation for a rule: RACQueryBuilder when relationships are to be
 * expanded, otherwise RuleQueryModelQuery; the model overload just unwraps its rule.
 */
package com.g1.dcg.graph.query;

import com.g1.dcg.graph.query.model.Rule;
import com.g1.dcg.graph.query.model.RuleQueryModel;

public class QueryBuilderFactory {
    public static Query getQuery(Rule rule, boolean expandRelationship) {
        if (expandRelationship) {
            return new RACQueryBuilder(rule);
        } else {
            return new RuleQueryModelQuery(rule);
        }
    }

    public static Query getQuery(RuleQueryModel model, boolean expandRelationship) {
        return getQuery(model.rule, expandRelationship);
    }
}
