package com.g1.dcg.graph.silverlight;

import com.g1.dcg.graph.util.ExceptionUtil;

import javax.xml.bind.annotation.XmlType;

/**
 * Represents a SOAP response. A response made from an Exception reports the failure and its
 * message; any other response reports success. The typed responses add their return value.
 */
@XmlType(name = "SilverlightBaseResponse")
public class SilverlightBaseResponse {

    private boolean success;

    private String errorMessage;

    /**
     * Creates a new SilverlightBaseResponse object for a call that succeeded.
     */
    public SilverlightBaseResponse() {
        // The no-argument constructor is the one JAXB uses when reading, so a response read back
        // is a success until its success element says otherwise.
        this.success = true;
        this.errorMessage = null;
    }

    /**
     * Creates a new SilverlightBaseResponse object based on an Exception.
     *
     * @param ex Exception to base this response on
     */
    public SilverlightBaseResponse(Exception ex) {
        this.success = false;
        // The message comes from ExceptionUtil rather than straight from the Exception.
        this.errorMessage = ExceptionUtil.getMessage(ex);
    }

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }
}
