/*
 * Serializable, XML-bound degree settings with the same six fields as BetweennessOptions,
 * including which edge directions to follow.
 */
package com.g1.dcg.graph.algo;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlType;

@XmlType(name = "DegreeOptions")
public class DegreeOptions implements Serializable {

  public String weightProperty;

  public String outputProperty;

  public String scaledOutputProperty;

  public boolean higherWeightsAreCloser;

  public boolean followOutEdges;

  public boolean followInEdges;

}
