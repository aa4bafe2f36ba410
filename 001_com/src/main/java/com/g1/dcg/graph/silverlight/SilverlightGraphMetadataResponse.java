package com.g1.dcg.graph.silverlight;

import com.g1.dcg.graph.metadata.GraphMetadata;

import javax.xml.bind.annotation.XmlType;

/**
 * Represents a SOAP response.
 */
@XmlType(name = "SilverlightGraphMetadataResponse")
public class SilverlightGraphMetadataResponse extends SilverlightBaseResponse {

    private GraphMetadata returnValue;

    /**
     * Creates a new SilverlightGraphMetadataResponse object.
     */
    public SilverlightGraphMetadataResponse() {
        // The cast picks the GraphMetadata constructor; an uncast null would be ambiguous with the
        // Exception constructor.
        this((GraphMetadata) null);
    }

    /**
     * Creates a new SilverlightGraphMetadataResponse object based on a java return value.
     */
    public SilverlightGraphMetadataResponse(GraphMetadata returnValue) {
        super();
        this.returnValue = returnValue;
    }

    /**
     * Creates a new SilverlightGraphMetadataResponse object based on an Exception.
     *
     * @param ex Exception to base this response on
     */
    public SilverlightGraphMetadataResponse(Exception ex) {
        // Error responses always leave the metadata null, so readers must not dereference it
        // without checking.
        super(ex);
        returnValue = null;
    }


    /**
     * Null here means either an error response or no metadata supplied.
     */
    public GraphMetadata getReturnValue() {
        return returnValue;
    }


    public void setReturnValue(GraphMetadata returnValue) {
        this.returnValue = returnValue;
    }
}
