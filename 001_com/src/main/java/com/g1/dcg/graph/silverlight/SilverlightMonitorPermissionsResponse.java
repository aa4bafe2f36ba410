package com.g1.dcg.graph.silverlight;

import com.g1.dcg.graph.monitor.MonitorPermissions;

import javax.xml.bind.annotation.XmlType;

/**
 * Represents a SOAP response.
 */
@XmlType(name = "SilverlightMonitorPermissionsResponse")
public class SilverlightMonitorPermissionsResponse extends SilverlightBaseResponse {

    /**
     * Null marks an error response or permissions that were never supplied.
     */
    private MonitorPermissions returnValue;

    /**
     * Creates a new SilverlightMonitorPermissionsResponse object.
     */
    public SilverlightMonitorPermissionsResponse() {
        // Casting null picks the MonitorPermissions constructor over the Exception one and avoids
        // an ambiguous call.
        this((MonitorPermissions) null);
    }

    /**
     * Creates a new SilverlightMonitorPermissionsResponse object based on a java return value.
     */
    public SilverlightMonitorPermissionsResponse(MonitorPermissions returnValue) {
        super();
        this.returnValue = returnValue;
    }

    /**
     * Creates a new SilverlightMonitorPermissionsResponse object based on an Exception.
     *
     * @param ex Exception to base this response on
     */
    public SilverlightMonitorPermissionsResponse(Exception ex) {
        // Error responses always carry null permissions, so readers must check for null before
        // use.
        super(ex);
        returnValue = null;
    }


    public MonitorPermissions getReturnValue() {
        return returnValue;
    }


    public void setReturnValue(MonitorPermissions returnValue) {
        this.returnValue = returnValue;
    }
}
