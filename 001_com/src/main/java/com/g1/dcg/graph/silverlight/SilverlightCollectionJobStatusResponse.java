package com.g1.dcg.graph.silverlight;

import com.g1.dcg.graph.job.GraphJobStatus;

import java.util.Collection;
import java.util.Collections;

import javax.xml.bind.annotation.XmlType;

/**
 * The service job status response.
 *
 */
@XmlType(name = "SilverlightCollectionJobStatusResponse")
public class SilverlightCollectionJobStatusResponse extends SilverlightBaseResponse {

    /**
     * The return value.
     */
    private Collection<GraphJobStatus> returnValue;

    /**
     * Default constructor.
     */
    public SilverlightCollectionJobStatusResponse() {
        // The default starts as an empty list, not null, unlike the other collection responses
        // here.
        this(Collections.<GraphJobStatus> emptyList());
    }

    /**
     * The normal constructor.
     * @param _return The return value.
     */
    public SilverlightCollectionJobStatusResponse(final Collection<GraphJobStatus> _return) {
        super();
        this.returnValue = _return;
    }

    /**
     * The fault constructor.
     * @param exception The exception.
     */
    public SilverlightCollectionJobStatusResponse(final Exception exception) {
        super(exception);
        // A fault leaves the value null, so null here means an error, while empty means no jobs.
        this.returnValue = null;
    }

    /**
     * Returns the value.
     * @return Returns the value.
     */
    public Collection<GraphJobStatus> getReturnValue() {
        return this.returnValue;
    }

    /**
     * Sets the value.
     * @param _return The value.
     */
    public void setReturnValue(final Collection<GraphJobStatus> _return) {
        this.returnValue = _return;
    }

}
