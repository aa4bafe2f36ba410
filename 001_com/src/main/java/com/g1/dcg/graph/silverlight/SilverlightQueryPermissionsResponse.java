package com.g1.dcg.graph.silverlight;

import com.g1.dcg.graph.query.QueryPermissions;

import javax.xml.bind.annotation.XmlType;

/**
 * Represents a SOAP response.
 */
@XmlType(name = "SilverlightQueryPermissionsResponse")
public class SilverlightQueryPermissionsResponse extends SilverlightBaseResponse {

    private QueryPermissions returnValue;

    /**
     * Creates a new SilverlightQueryPermissionsResponse object.
     */
    public SilverlightQueryPermissionsResponse() {
        // The cast picks the QueryPermissions constructor and avoids ambiguity with the Exception
        // constructor.
        this((QueryPermissions) null);
    }

    /**
     * Creates a new SilverlightQueryPermissionsResponse object based on a java return value.
     */
    public SilverlightQueryPermissionsResponse(QueryPermissions returnValue) {
        super();
        this.returnValue = returnValue;
    }

    /**
     * Creates a new SilverlightQueryPermissionsResponse object based on an Exception.
     *
     * @param ex Exception to base this response on
     */
    public SilverlightQueryPermissionsResponse(Exception ex) {
        // Error responses always carry null permissions, so callers must check for null.
        super(ex);
        returnValue = null;
    }


    /**
     * Null means an error response or permissions that were never supplied.
     */
    public QueryPermissions getReturnValue() {
        return returnValue;
    }


    public void setReturnValue(QueryPermissions returnValue) {
        this.returnValue = returnValue;
    }
}
