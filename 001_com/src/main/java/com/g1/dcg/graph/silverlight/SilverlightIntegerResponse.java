package com.g1.dcg.graph.silverlight;

import javax.xml.bind.annotation.XmlType;

/**
 * Represents a SOAP response.
 */
@XmlType(name = "SilverlightIntegerResponse")
public class SilverlightIntegerResponse extends SilverlightBaseResponse {

    private int returnValue;

    /**
     * Creates a new SilverlightIntegerResponse object.
     */
    public SilverlightIntegerResponse() {
        // An unset return value reads as 0.
        this(0);
    }

    /**
     * Creates a new SilverlightIntegerResponse object based on a java return value.
     */
    public SilverlightIntegerResponse(int returnValue) {
        // A response built here always starts as a success, since this class has no constructor
        // for a failure.
        super();
        this.returnValue = returnValue;
    }

    public int getReturnValue() {
        return returnValue;
    }

    public void setReturnValue(int returnValue) {
        this.returnValue = returnValue;
    }
}
