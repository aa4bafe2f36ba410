/*
 * Serializable, XML-bound closeness settings; beside the common fields, useDangalchev and
 * useOpsahl pick another formula, and YFilesClosenessImpl rejects both being true.
 */
package com.g1.dcg.graph.algo;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlType;

@XmlType(name = "ClosenessOptions")
public class ClosenessOptions implements Serializable {

  public String weightProperty;

  public String outputProperty;

  public String scaledOutputProperty;

  public boolean higherWeightsAreCloser;

  public boolean followOutEdges;

  public boolean followInEdges;

  public boolean useDangalchev;

  public boolean useOpsahl;

}
