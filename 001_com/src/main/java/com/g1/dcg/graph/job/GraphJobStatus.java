/*
 * Mutable, serializable record of one job's state, shared by the running job and every reader of
 * it.
 */
package com.g1.dcg.graph.job;

import java.io.Serializable;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.xml.bind.annotation.XmlType;

@XmlType(name = "GraphJobStatus")
public class GraphJobStatus implements Serializable {

    public enum Status {PENDING, RUNNING, FAILED, COMPLETED}
    public enum JobName {BETWEENNESS, CLOSENESS, DEGREE, EIGENVECTOR,
                         DELETE_ENTITY_PROPERTY, DELETE_RELATIONSHIP_PROPERTY, DELETE_ENTITY_TYPE, DELETE_RELATIONSHIP_TYPE,
                         MODIFY_ENTITY_PROPERTY_INDEX, RENAME_ENTITY_PROPERTY, RENAME_RELATIONSHIP_PROPERTY, RENAME_ENTITY_TYPE, RENAME_RELATIONSHIP_TYPE,
                         REBUILD_INDEXES}

    public String jobId = null;
    /**
     * Stays PENDING until call() has borrowed the graph, then ends as COMPLETED or FAILED.
     */
    public Status status = Status.PENDING;
    /**
     * Holds BETWEENNESS only until the job's constructor sets its real name.
     */
    public JobName jobName = JobName.BETWEENNESS;
    public String graphName = null;
    public Date startTime;
    public Date stopTime = null;
    public String exception;
    /**
     * Insertion-ordered, so messages are listed in the order the job added them.
     */
    public final Map<String, Object> messages = new LinkedHashMap<>();

    @Override
    public String toString() {
        // Gives e.g. "Status=COMPLETED Messages={}", with the exception part added only when a
        // message was recorded.
        return "Status=" + status + " Messages=" + messages.toString()
                + (exception == null ? "" : " Exception=" + exception);
    }
}
