package com.g1.dcg.graph.silverlight;

import com.g1.dcg.graph.datafederation.TableField;

import java.util.Collection;

import javax.xml.bind.annotation.XmlType;

/**
 * Represents a SOAP response.
 */
@XmlType(name = "SilverlightTableFieldCollectionResponse")
public class SilverlightTableFieldCollectionResponse extends SilverlightBaseResponse {

    private Collection<TableField> returnValues;

    /**
     * Creates a new SilverlightTableFieldCollectionResponse object.
     */
    public SilverlightTableFieldCollectionResponse() {
        // The cast picks the collection constructor; an untyped null would be ambiguous with the
        // Exception constructor.
        this((Collection<TableField>) null);
    }

    /**
     * Creates a new SilverlightTableFieldCollectionResponse object based on a java return value.
     */
    public SilverlightTableFieldCollectionResponse(Collection<TableField> returnValues) {
        super();
        this.returnValues = returnValues;
    }

    /**
     * Creates a new SilverlightTableFieldCollectionResponse object based on an Exception.
     *
     * @param ex Exception to base this response on
     */
    public SilverlightTableFieldCollectionResponse(Exception ex) {
        super(ex);
        // An error response always carries a null collection, so a null result is separate from an
        // empty one.
        returnValues = null;
    }


    /**
     * With no wrapper annotation, each field is written under this property's default name.
     */
    public Collection<TableField> getReturnValues() {
        return returnValues;
    }


    public void setReturnValues(Collection<TableField> returnValues) {
        this.returnValues = returnValues;
    }
}
