/*
 * Lists option settings, each a repeated option element with no wrapper.
 */
package com.g1.dcg.graph.query.model;

import java.io.Serializable;
import java.util.List;

import javax.xml.bind.annotation.XmlElement;

public class Options implements Serializable {
    @XmlElement(name = "option") public List<Option> option;
}
