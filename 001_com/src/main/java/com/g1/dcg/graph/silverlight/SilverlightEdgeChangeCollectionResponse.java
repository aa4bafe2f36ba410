package com.g1.dcg.graph.silverlight;

import com.g1.dcg.graph.history.EdgeChange;

import java.util.Collection;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlType;

/**
 * The service edge auditlog collection.
 *
 */
@XmlType(name = "SilverlightEdgeChangeCollectionResponse")
public class SilverlightEdgeChangeCollectionResponse extends SilverlightBaseResponse {

    /**
     * The return value.
     */
    private Collection<EdgeChange> returnValues;

    /**
     * The default constructor.
     */
    public SilverlightEdgeChangeCollectionResponse() {
        // The cast resolves the ambiguity between the collection and Exception constructors for a
        // null argument.
        this((Collection<EdgeChange>) null);
    }

    /**
     * The normal constructor.
     * @param returnValues The return value.
     */
    public SilverlightEdgeChangeCollectionResponse(final Collection<EdgeChange> returnValues) {
        super();
        this.returnValues = returnValues;
    }

    /**
     * The fault constructor.
     * @param exception The exception.
     */
    public SilverlightEdgeChangeCollectionResponse(final Exception exception) {
        super(exception);
        // A fault response carries no changes; the collection stays null.
        this.returnValues = null;
    }

    /**
     * Returns the values.
     * @return Returns the values.
     */
    @XmlElementWrapper
    @XmlElement(name = "returnValue")
    public Collection<EdgeChange> getReturnValues() {
        // Each change is written as a returnValue element inside a wrapper element; the collection
        // may be null.
        return this.returnValues;
    }

    /**
     * Sets the values.
     * @param _returnValues The values.
     */
    public void setReturnValues(final Collection<EdgeChange> _returnValues) {
        this.returnValues = _returnValues;
    }

}
