package com.g1.dcg.graph.silverlight;

import java.util.Collection;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlType;

/**
 * Represents a SOAP response.
 */
@XmlType(name = "SilverlightStringCollectionResponse")
public class SilverlightStringCollectionResponse extends SilverlightBaseResponse {

    private Collection<String> returnValues;

    /**
     * Creates a new SilverlightStringCollectionResponse object.
     */
    public SilverlightStringCollectionResponse() {
        // The cast makes null match the collection constructor rather than the Exception
        // constructor.
        this((Collection<String>) null);
    }

    /**
     * Creates a new SilverlightStringCollectionResponse object based on a java return value.
     */
    public SilverlightStringCollectionResponse(Collection<String> returnValue) {
        super();
        this.returnValues = returnValue;
    }

    /**
     * Creates a new SilverlightStringCollectionResponse object based on an Exception.
     *
     * @param ex Exception to base this response on
     */
    public SilverlightStringCollectionResponse(Exception ex) {
        // On error the collection is null, while the array variant uses an empty array; clients
        // must handle both shapes.
        super(ex);
        returnValues = null;
    }


    /**
     * Each string is written as a returnValue child inside a wrapper element; a null collection
     * writes no wrapper.
     */
    @XmlElementWrapper
    @XmlElement(name = "returnValue")
    public Collection<String> getReturnValues() {
        return returnValues;
    }

    public void setReturnValues(Collection<String> returnValues) {
        this.returnValues = returnValues;
    }
}
