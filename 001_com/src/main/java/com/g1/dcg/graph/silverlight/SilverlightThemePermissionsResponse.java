package com.g1.dcg.graph.silverlight;

import com.g1.dcg.graph.theme.ThemePermissions;

import javax.xml.bind.annotation.XmlType;

/**
 * Represents a SOAP response.
 */
@XmlType(name = "SilverlightThemePermissionsResponse")
public class SilverlightThemePermissionsResponse extends SilverlightBaseResponse {

    private ThemePermissions returnValue;

    /**
     * Creates a new SilverlightThemePermissionsResponse object.
     */
    public SilverlightThemePermissionsResponse() {
        // Casting null chooses the ThemePermissions constructor over the Exception one.
        this((ThemePermissions) null);
    }

    /**
     * Creates a new SilverlightThemePermissionsResponse object based on a java return value.
     */
    public SilverlightThemePermissionsResponse(ThemePermissions returnValue) {
        super();
        this.returnValue = returnValue;
    }

    /**
     * Creates a new SilverlightThemePermissionsResponse object based on an Exception.
     *
     * @param ex Exception to base this response on
     */
    public SilverlightThemePermissionsResponse(Exception ex) {
        // Error responses always carry null permissions, so readers must check for null before
        // use.
        super(ex);
        returnValue = null;
    }


    /**
     * Null means an error response or permissions that were never supplied.
     */
    public ThemePermissions getReturnValue() {
        return returnValue;
    }


    public void setReturnValue(ThemePermissions returnValue) {
        this.returnValue = returnValue;
    }
}
