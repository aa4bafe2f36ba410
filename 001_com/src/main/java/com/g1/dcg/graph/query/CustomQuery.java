/*
 * Wraps a ready-made script string as a Query without changing it, gives each instance its own
 * DataMap from DefaultDataMapFactory, and reports no result limit (null).
 */
package com.g1.dcg.graph.query;

import com.g1.dcg.stage.DataMap;
import com.pb.spectrum.platform.server.common.data.DefaultDataMapFactory;

public class CustomQuery implements Query {
    private final String script;
    private final DataMap dataMap = new DefaultDataMapFactory().create();

    public CustomQuery(String script) {
        this.script = script;
    }

    @Override
    public String getScript() {
        return script;
    }

    @Override
    public DataMap getDataMap() {
        return dataMap;
    }

    @Override
    public Long getLimit() {
        return null;
    }
}
