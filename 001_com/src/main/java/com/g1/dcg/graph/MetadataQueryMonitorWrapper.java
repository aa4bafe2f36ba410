/*
 * Holds a model's graph metadata together with its named queries and event monitors, each in a
 * string-keyed map. This lets all three be exported and imported as one value.
 */
package com.g1.dcg.graph;

import com.g1.dcg.graph.metadata.GraphMetadata;
import com.g1.dcg.graph.monitor.EventMonitor;
import com.g1.dcg.graph.query.NamedQueryEntity;

import java.util.Map;

public class MetadataQueryMonitorWrapper
{
    private GraphMetadata metadata;
    /**
     * These maps start as null and stay null until set, since no default is created.
     */
    private Map<String, NamedQueryEntity> namedQueryEntityMap;
    private Map<String, EventMonitor> monitorMap;

    public GraphMetadata getMetadata()
    {
        return metadata;
    }

    public void setMetadata(GraphMetadata metadata)
    {
        this.metadata = metadata;
    }

    public Map<String, NamedQueryEntity> getNamedQueryEntityMap()
    {
        return namedQueryEntityMap;
    }

    public Map<String, EventMonitor> getMonitorMap()
    {
        return monitorMap;
    }

    public void setNamedQueryEntityMap(Map<String, NamedQueryEntity> namedQueryEntityMap)
    {
        this.namedQueryEntityMap = namedQueryEntityMap;
    }

    public void setMonitorMap(Map<String, EventMonitor> monitorMap)
    {
        this.monitorMap = monitorMap;
    }
}
