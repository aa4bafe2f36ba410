/*
 * Persistable record of the servers registered for one clustered model, keyed by the model name.
 * Each server's ServerDetail is stored under a platform instance identifier.
 */
package com.g1.dcg.graph.neo4j.registration;

import com.pb.spectrum.api.persistence.Id;
import com.pb.spectrum.api.persistence.NodeEntity;
import com.pb.spectrum.api.persistence.Property;

import java.io.Serializable;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

@NodeEntity(name="ClusterRegistrations")
public class ClusterRegistrations implements Serializable {
    private static final long serialVersionUID = 2151106414668317444L;

    @Id
    public String clusteredModel;

    @Property
    public Map<String, ServerDetail> serverDetailMap;

    /**
     * Leaves serverDetailMap null, so it must be assigned before getRegisteredServers or toString
     * is called.
     */
    public ClusterRegistrations()
    {

    }

    public ClusterRegistrations(String clusteredModel, String platformInstanceIdentifier, ServerDetail serverDetail)
    {
        this.clusteredModel = clusteredModel;

        // A ConcurrentHashMap, so concurrent puts need no extra locking; it rejects null keys and
        // null values.
        serverDetailMap = new ConcurrentHashMap<>();

        serverDetailMap.put(platformInstanceIdentifier, serverDetail);
    }

    /**
     * Joins each server's serverHostPort with ", " in the map's iteration order. For example, two
     * entries give "a:1, b:2", and an empty map gives an empty string.
     */
    public String getRegisteredServers()
    {
        StringBuilder result = new StringBuilder();

        for (ServerDetail s: serverDetailMap.values())
        {
            if (result.length() > 0)
                result.append(", ");

            result.append(s.serverHostPort);
        }

        return result.toString();
    }

    @Override
    public String toString()
    {
        return clusteredModel + ": " + serverDetailMap.toString();
    }
}
