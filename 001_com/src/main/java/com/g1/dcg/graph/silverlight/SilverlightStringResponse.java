package com.g1.dcg.graph.silverlight;

import javax.xml.bind.annotation.XmlType;

/**
 * Represents a SOAP response.
 */
@XmlType(name = "SilverlightStringResponse")
public class SilverlightStringResponse extends SilverlightBaseResponse {

    private String returnValue;

    /**
     * Creates a new SilverlightStringResponse object.
     */
    public SilverlightStringResponse() {
        // The default is the empty string rather than null, the same value an error response
        // carries.
        this("");
    }

    /**
     * Creates a new SilverlightStringResponse object based on a java return value.
     */
    public SilverlightStringResponse(String returnValue) {
        super();
        this.returnValue = returnValue;
    }

    /**
     * Creates a new SilverlightStringResponse object based on an Exception.
     *
     * @param ex Exception to base this response on
     */
    public SilverlightStringResponse(Exception ex) {
        super(ex);
        // Because success may also return an empty string, the error state must be read from the
        // base response.
        returnValue = "";
    }


    public String getReturnValue() {
        return returnValue;
    }


    public void setReturnValue(String returnValue) {
        this.returnValue = returnValue;
    }
}
