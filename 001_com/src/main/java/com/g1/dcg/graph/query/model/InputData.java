/*
 * Gathers input pairs, each a repeated input element with no wrapper.
 */
package com.g1.dcg.graph.query.model;

import java.io.Serializable;
import java.util.List;

import javax.xml.bind.annotation.XmlElement;

public class InputData implements Serializable {
    @XmlElement(name = "input") public List<Input> input;
}
