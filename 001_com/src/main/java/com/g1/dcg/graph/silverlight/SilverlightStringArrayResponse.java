package com.g1.dcg.graph.silverlight;

import javax.xml.bind.annotation.XmlType;

/**
 * Represents a SOAP response.
 */
@XmlType(name = "SilverlightStringArrayResponse")
public class SilverlightStringArrayResponse extends SilverlightBaseResponse {

    private String[] returnValue;

    /**
     * Creates a new SilverlightStringArrayResponse object.
     */
    public SilverlightStringArrayResponse() {
        // Unlike the object responses, the default here is an empty array, not null.
        this(new String[0]);
    }

    /**
     * Creates a new SilverlightStringArrayResponse object based on a java return value.
     */
    public SilverlightStringArrayResponse(String[] returnValue) {
        super();
        this.returnValue = returnValue;
    }

    /**
     * Creates a new SilverlightStringArrayResponse object based on an Exception.
     *
     * @param ex Exception to base this response on
     */
    public SilverlightStringArrayResponse(Exception ex) {
        super(ex);
        // On error the array is empty, not null, so an empty array alone does not mean success.
        returnValue = new String[0];
    }


    public String[] getReturnValue() {
        return returnValue;
    }


    /**
     * Passing null is accepted and replaces the empty-array default.
     */
    public void setReturnValue(String[] returnValue) {
        this.returnValue = returnValue;
    }
}
