package com.g1.dcg.graph.silverlight;

import javax.xml.bind.annotation.XmlType;

/**
 * Represents a SOAP response.
 */
@XmlType(name = "SilverlightLongResponse")
public class SilverlightLongResponse extends SilverlightBaseResponse {

    private long returnValue;

    /**
     * Creates a new SilverlightLongResponse object.
     */
    public SilverlightLongResponse() {
        // The default is zero, the same value an error response carries, so zero alone does not
        // tell success from failure.
        this(0l);
    }

    /**
     * Creates a new SilverlightLongResponse object based on a java return value.
     */
    public SilverlightLongResponse(long returnValue) {
        super();
        this.returnValue = returnValue;
    }

    /**
     * Creates a new SilverlightLongResponse object based on an Exception.
     *
     * @param ex Exception to base this response on
     */
    public SilverlightLongResponse(Exception ex) {
        super(ex);
        // Zero is also a possible real result, so callers must look at the error state held by the
        // base response.
        returnValue = 0;
    }


    public long getReturnValue() {
        return returnValue;
    }

    public void setReturnValue(long returnValue) {
        this.returnValue = returnValue;
    }
}
