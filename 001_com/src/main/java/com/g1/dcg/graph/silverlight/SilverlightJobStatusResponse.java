package com.g1.dcg.graph.silverlight;

import com.g1.dcg.graph.job.GraphJobStatus;

import javax.xml.bind.annotation.XmlType;

/**
 * Represents a SOAP response.
 */
@XmlType(name = "SilverlightJobStatusResponse")
public class SilverlightJobStatusResponse extends SilverlightBaseResponse {

    private GraphJobStatus returnValue;

    /**
     * Creates a new SilverlightJobStatusResponse object.
     */
    public SilverlightJobStatusResponse() {
        // The cast settles the choice between the two single-argument constructors, which an
        // untyped null would make ambiguous.
        this((GraphJobStatus) null);
    }

    /**
     * Creates a new SilverlightJobStatusResponse object based on a java return value.
     */
    public SilverlightJobStatusResponse(GraphJobStatus returnValue) {
        super();
        this.returnValue = returnValue;
    }

    /**
     * Creates a new SilverlightJobStatusResponse object based on an Exception.
     *
     * @param ex Exception to base this response on
     */
    public SilverlightJobStatusResponse(Exception ex) {
        // Error responses always carry a null status; callers should check for null before reading
        // it.
        super(ex);
        returnValue = null;
    }


    /**
     * Null here means an error response or a status that was never set.
     */
    public GraphJobStatus getReturnValue() {
        return returnValue;
    }


    public void setReturnValue(GraphJobStatus returnValue) {
        this.returnValue = returnValue;
    }
}
