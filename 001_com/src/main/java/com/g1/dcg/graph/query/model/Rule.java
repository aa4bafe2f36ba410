/*
 * Groups a root, an ordered list of steps and options, with steps as repeated step elements that
 * have no wrapper.
 */
package com.g1.dcg.graph.query.model;

import java.io.Serializable;
import java.util.List;

import javax.xml.bind.annotation.XmlElement;

// Strongly-typed packaging of the graph rule.
public class Rule implements Serializable {
    @XmlElement(name = "root")    public Root    root;
    @XmlElement(name = "step")    public List<Step> step;
    @XmlElement(name = "options") public Options options;
}
