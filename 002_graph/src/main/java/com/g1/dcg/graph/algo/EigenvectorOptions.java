/*
 * Serializable, XML-bound eigenvector settings: the common property and edge-direction fields plus
 * a double precision and the deprecated useArnoldi flag.
 */
package com.g1.dcg.graph.algo;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlType;

@XmlType(name = "EigenvectorOptions")
public class EigenvectorOptions implements Serializable {

  public String weightProperty;

  public String outputProperty;

  public String scaledOutputProperty;

  public boolean higherWeightsAreCloser;

  public double precision;

  @Deprecated
  public boolean useArnoldi;

  public boolean followOutEdges;

  public boolean followInEdges;
}
