/*
 * Serializable holder of one server's id, its server and cluster host:port strings and its initial
 * hosts list. ClusterRegistrations stores one per platform instance identifier.
 */
package com.g1.dcg.graph.neo4j.registration;

import java.io.Serializable;

public class ServerDetail implements Serializable {

    public String serverId;
    public String serverHostPort;
    public String clusterHostPort;
    public String initialHosts;

    /**
     * Leaves all four public fields null until they are assigned directly.
     */
    public ServerDetail()
    {

    }

    public ServerDetail(String serverId, String serverHostPort, String clusterHostPort, String initialHosts)
    {
        this.serverId = serverId;
        this.serverHostPort = serverHostPort;
        this.clusterHostPort = clusterHostPort;
        this.initialHosts = initialHosts;
    }

    @Override
    public String toString() {
        // Quotes each field, so a null field prints as 'null' inside the quotes.
        return "ServerDetail{" +
                "serverId='" + serverId + '\'' +
                ", serverHostPort='" + serverHostPort + '\'' +
                ", clusterHostPort='" + clusterHostPort + '\'' +
                ", initialHosts='" + initialHosts + '\'' +
                '}';
    }
}
