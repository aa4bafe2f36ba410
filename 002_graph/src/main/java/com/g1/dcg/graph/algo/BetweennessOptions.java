/*
 * Plain serializable, XML-bound bag of betweenness settings; YFilesBetweennessImpl copies every
 * field into its constructor.
 */
package com.g1.dcg.graph.algo;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlType;

@XmlType(name = "BetweennessOptions")
public class BetweennessOptions implements Serializable {

  public String weightProperty;

  public String outputProperty;

  public String scaledOutputProperty;

  public boolean higherWeightsAreCloser;

  public boolean followOutEdges;

  public boolean followInEdges;

}
