package com.g1.dcg.graph.silverlight;

import com.g1.dcg.graph.operations.NodeIdentifier;

import java.util.Collection;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlType;

/**
 * Represents a SOAP response.
 */
@XmlType(name = "SilverlightNodeIdentifierCollectionResponse")
public class SilverlightNodeIdentifierCollectionResponse extends SilverlightBaseResponse {

    private Collection<NodeIdentifier> returnValues;

    /**
     * Creates a new SilverlightNodeIdentifierCollectionResponse object.
     */
    public SilverlightNodeIdentifierCollectionResponse() {
        // Casting null chooses the collection constructor and avoids ambiguity with the Exception
        // constructor.
        this((Collection<NodeIdentifier>) null);
    }

    /**
     * Creates a new SilverlightNodeIdentifierCollectionResponse object based on a java return value.
     */
    public SilverlightNodeIdentifierCollectionResponse(Collection<NodeIdentifier> returnValue) {
        super();
        this.returnValues = returnValue;
    }

    /**
     * Creates a new SilverlightNodeIdentifierCollectionResponse object based on an Exception.
     *
     * @param ex Exception to base this response on
     */
    public SilverlightNodeIdentifierCollectionResponse(Exception ex) {
        // An error response always carries a null collection, so clients must allow for a null
        // result as well as an empty one.
        super(ex);
        returnValues = null;
    }


    /**
     * Each NodeIdentifier is written as a returnValue child inside a wrapper element; a null
     * collection writes no wrapper.
     */
    @XmlElementWrapper
    @XmlElement(name = "returnValue")
    public Collection<NodeIdentifier> getReturnValues() {
        return returnValues;
    }

    /**
     * A null collection and an empty collection serialize differently, so the choice matters to
     * clients.
     */
    public void setReturnValues(Collection<NodeIdentifier> returnValues) {
        this.returnValues = returnValues;
    }
}
