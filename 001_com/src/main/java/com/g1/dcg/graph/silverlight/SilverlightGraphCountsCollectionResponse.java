package com.g1.dcg.graph.silverlight;

import com.g1.dcg.graph.metadata.GraphCounts;

import java.util.Collection;

import javax.xml.bind.annotation.XmlType;

/**
 * Represents a SOAP response.
 */
@XmlType(name = "SilverlightGraphCountsCollectionResponse")
public class SilverlightGraphCountsCollectionResponse extends SilverlightBaseResponse {

    private Collection<GraphCounts> returnValues;

    /**
     * Creates a new SilverlightGraphCountsCollectionResponse object.
     */
    public SilverlightGraphCountsCollectionResponse() {
        // The cast selects the return-value constructor over the Exception one, since a bare null
        // would match both and not compile; the no-arg constructor is what JAXB uses when building
        // instances.
        this((Collection<GraphCounts>) null);
    }

    /**
     * Creates a new SilverlightGraphCountsCollectionResponse object based on a java return value.
     */
    public SilverlightGraphCountsCollectionResponse(Collection<GraphCounts> returnValues) {
        super();
        this.returnValues = returnValues;
    }

    /**
     * Creates a new SilverlightGraphCountsCollectionResponse object based on an Exception.
     *
     * @param ex Exception to base this response on
     */
    public SilverlightGraphCountsCollectionResponse(Exception ex) {
        // An error response always carries a null collection, so clients must check for null and
        // not just for empty.
        super(ex);
        returnValues = null;
    }


    /**
     * With no wrapper annotation, each element is written under this property's default name.
     */
    public Collection<GraphCounts> getReturnValues() {
        return returnValues;
    }


    public void setReturnValues(Collection<GraphCounts> returnValues) {
        this.returnValues = returnValues;
    }
}
