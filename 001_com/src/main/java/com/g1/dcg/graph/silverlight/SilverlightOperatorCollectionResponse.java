package com.g1.dcg.graph.silverlight;

import com.g1.dcg.graph.tinkerpop.expression.operator.Operator;

import java.util.Collection;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlType;

/**
 * Represents a wrapper for a collection of query operators for serialization to Silverlight.
 */
@XmlType(name = "SilverlightOperatorCollectionResponse")
public class SilverlightOperatorCollectionResponse extends SilverlightBaseResponse {

    /**
     * The field is final and has no setter, so the collection is fixed once the response is built.
     */
    private final Collection<Operator> operators;

    /**
     * Creates a new SilverlightOperatorCollectionResponse object.
     */
    public SilverlightOperatorCollectionResponse() {
        // The cast selects the collection constructor; an untyped null would be ambiguous with the
        // Exception constructor.
        this((Collection<Operator>) null);
    }

    /**
     * Creates a new SilverlightOperatorCollectionResponse that wraps a collection of operators for serialization.
     */
    public SilverlightOperatorCollectionResponse(Collection<Operator> operators) {
        super();
        this.operators = operators;
    }

    /**
     * Creates a new SilverlightOperatorCollectionResponse object based on an Exception.
     *
     * @param ex Exception to base this response on
     */
    public SilverlightOperatorCollectionResponse(Exception ex) {
        // Because the field is final, every constructor must assign it; the error path sets it to
        // null.
        super(ex);
        this.operators = null;
    }


    /**
     * Each operator is written as a conditionOperator child inside a wrapper named after this
     * property; a null collection writes no wrapper.
     */
    @XmlElementWrapper
    @XmlElement(name = "conditionOperator")
    public Collection<Operator> getConditionOperators() {
        return operators;
    }

}
