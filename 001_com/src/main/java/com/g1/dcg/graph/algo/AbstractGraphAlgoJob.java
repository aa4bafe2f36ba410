/*
 * Serves as the base for jobs that run a centrality algorithm on a named graph. The constructor
 * registers the job as the algorithm's message sink, so each message key the algorithm reports is
 * counted in the job status. The output property, job name and string form are all derived from
 * the wrapped algorithm.
 */
package com.g1.dcg.graph.algo;

import com.g1.dcg.graph.GraphEngine;
import com.g1.dcg.graph.job.AbstractGraphJob;
import com.g1.dcg.graph.job.GraphJobStatus;
import com.g1.dcg.graph.job.JobEventListener;

public abstract class AbstractGraphAlgoJob extends AbstractGraphJob implements MessageSink {
    protected final AbstractCentralityImpl centrality;

    protected AbstractGraphAlgoJob(GraphEngine graphEngine,
                                   JobEventListener jobEventListener,
                                   String graphName,
                                   AbstractCentralityImpl centrality,
                                   GraphJobStatus.JobName jobName) {
        super(graphEngine, jobEventListener, graphName, jobName);
        this.centrality = centrality;
        // From here on, messages the algorithm emits arrive in addMessage on this job.
        centrality.setMessageSink(this);
    }

    @Override
    public void addMessage(String messageKey) {
        // Counts occurrences per key: the first "k" stores 1 and the second stores 2. Values under
        // these keys must be Integers for the cast.
        Integer messageCount = (Integer) status.messages.get(messageKey);
        messageCount = messageCount == null ? 1 : messageCount + 1;
        status.messages.put(messageKey, messageCount);
    }

    public String getOutputProperty() {
        return centrality.getOutputProperty();
    }

    @Override
    public String getName() {
        // The fully qualified algorithm class name, so two jobs running the same algorithm report
        // the same name; toString adds the graph name to tell them apart.
        return centrality.getClass().getName();
    }

    @Override
    public String toString() {
        return getGraphName() + ":" + centrality.getClass().getName();
    }
}
