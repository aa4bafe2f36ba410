package com.g1.dcg.graph.visualquery;

import java.io.Serializable;
import java.util.Objects;

import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.XmlValue;

/**
 * One relationship label that a query edge may match; the name is the element's text in XML.
 * Two instances with the same name are equal, and the name is the text form, so it can be written
 * straight into a query.
 */
@XmlType(name = "patternLabel")
public class Label implements Serializable {

    @XmlValue
    public String value;

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // Exact class test, so a subclass instance never equals a Label; two instances whose
        // values are both null are equal.
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        return Objects.equals(value, ((Label) o).value);
    }

    @Override
    public int hashCode() {
        // Hashes the same field equals compares, as equal objects must hash alike.
        return Objects.hashCode(value);
    }

    @Override
    public String toString() {
        return value;
    }
}
