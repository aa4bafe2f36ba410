package com.g1.dcg.graph.silverlight;

import javax.xml.bind.annotation.XmlType;

/**
 * The service boolean response.
 *
 */
@XmlType(name = "SilverlightBooleanResponse")
public class SilverlightBooleanResponse extends SilverlightBaseResponse {

    /**
     * The return value.
     */
    private boolean returnValue;

    /**
     * Default constructor.
     */
    public SilverlightBooleanResponse() {
        // The no-argument constructor is needed for XML binding; it starts the value as false.
        this(false);
    }

    /**
     * The normal constructor.
     * @param _return The return value.
     */
    public SilverlightBooleanResponse(final boolean _return) {
        super();
        this.returnValue = _return;
    }

    /**
     * The fault constructor.
     * @param exception The exception.
     */
    public SilverlightBooleanResponse(final Exception exception) {
        super(exception);
        // A fault also reads false, so callers must check the exception state before trusting a
        // false result.
        this.returnValue = false;
    }

    /**
     * Returns the value.
     * @return Returns the value.
     */
    public boolean getReturnValue() {
        return this.returnValue;
    }

    /**
     * Sets the value.
     * @param _return The value.
     */
    public void setReturnValue(final boolean _return) {
        this.returnValue = _return;
    }

}
