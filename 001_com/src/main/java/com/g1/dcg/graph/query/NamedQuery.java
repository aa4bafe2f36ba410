/*
 * Resolves a saved query by model and query name through a NamedQueryProvider, then hands script
 * and limit requests to the resolved Query. It keeps its own copy of that query's bindings, taken
 * once at construction.
 */
package com.g1.dcg.graph.query;

import com.g1.dcg.graph.AbstractElementReader;
import com.g1.dcg.stage.DataMap;
import com.pb.spectrum.platform.server.common.data.DefaultDataMapFactory;

public class NamedQuery extends AbstractElementReader implements Query {
    private Query query;
    private final DataMap dataMap = new DefaultDataMapFactory().create();

    public NamedQuery(String modelName, String queryName, NamedQueryProvider namedQueryProvider, boolean expandRelationShip) {
        NamedQueryEntity queryEntity = namedQueryProvider.getQuery(modelName, queryName);
        if (queryEntity == null) {
            throw new QueryNotFoundException(modelName + ": Saved query does not exist: " + queryName);
        }
        // Both models are checked in turn, so when both are set the custom query replaces the rule
        // query. An entity with neither model leaves query null when its data map is read below.
        if (queryEntity.ruleQuery != null) {
            query = QueryObjectReader.getQuery(namedQueryProvider, modelName, queryEntity.ruleQuery, expandRelationShip);
        }
        if (queryEntity.customQuery != null) {
            query = QueryObjectReader.getQuery(namedQueryProvider, modelName, queryEntity.customQuery, expandRelationShip);
        }
        dataMap.putAll(query.getDataMap());
    }

    @Override
    public String getScript() {
        return query.getScript();
    }

    @Override
    public DataMap getDataMap() {
        return dataMap;
    }

    @Override
    public Long getLimit() {
        return query.getLimit();
    }
}
