package com.g1.dcg.graph.silverlight;

import com.g1.dcg.graph.history.NodeChange;

import java.util.Collection;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlType;

/**
 * Represents a SOAP response.
 */
@XmlType(name = "SilverlightNodeChangeCollectionResponse")
public class SilverlightNodeChangeCollectionResponse extends SilverlightBaseResponse {

    private Collection<NodeChange> returnValues;

    /**
     * Creates a new SilverlightNodeChangeCollectionResponse object.
     */
    public SilverlightNodeChangeCollectionResponse() {
        // The cast makes the null match the collection constructor rather than the Exception
        // constructor.
        this((Collection<NodeChange>) null);
    }

    /**
     * Creates a new SilverlightNodeChangeCollectionResponse object based on a java return value.
     */
    public SilverlightNodeChangeCollectionResponse(Collection<NodeChange> returnValue) {
        super();
        this.returnValues = returnValue;
    }

    /**
     * Creates a new SilverlightNodeChangeCollectionResponse object based on an Exception.
     *
     * @param ex Exception to base this response on
     */
    public SilverlightNodeChangeCollectionResponse(Exception ex) {
        // An error response always carries a null collection, which is different from an empty
        // result.
        super(ex);
        returnValues = null;
    }


    /**
     * The wrapper element holds one returnValue child per NodeChange; if the collection is null,
     * JAXB writes no wrapper at all.
     */
    @XmlElementWrapper
    @XmlElement(name = "returnValue")
    public Collection<NodeChange> getReturnValues() {
        return returnValues;
    }

    /**
     * Setting null drops the wrapper from the XML, while an empty collection writes an empty
     * wrapper.
     */
    public void setReturnValues(Collection<NodeChange> returnValues) {
        this.returnValues = returnValues;
    }

}
