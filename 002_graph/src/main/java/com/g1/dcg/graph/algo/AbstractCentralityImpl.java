/*
 * Holds the settings shared by the centrality implementations: an optional weight property, the
 * output property names and whether higher weights mean shorter distances. Subclasses read the
 * protected fields directly, and messageSink is not set by the constructor but through
 * setMessageSink.
 */
package com.g1.dcg.graph.algo;

import com.g1.cdq.util.StringUtil;

public abstract class AbstractCentralityImpl {

  protected MessageSink messageSink;

  protected final String weightProperty;

  protected final boolean higherWeightsAreCloser;

  private final String outputProperty;

  private final String scaledOutputProperty;

  protected AbstractCentralityImpl(final String weightProperty, final String outputProperty,
      final String defaultOutputProperty, final String scaledOutputProperty,
      final boolean higherWeightsAreCloser) {
    // A blank weight property becomes null, which YFilesCentralityImpl treats as an unweighted
    // graph.
    this.weightProperty = StringUtil.isBlank(weightProperty) ? null : weightProperty;
    // A blank output property falls back to the default each subclass passes in, e.g.
    // "_stp_closeness".
    this.outputProperty = StringUtil.isBlank(outputProperty) ? defaultOutputProperty : outputProperty;
    this.scaledOutputProperty = scaledOutputProperty;
    this.higherWeightsAreCloser = higherWeightsAreCloser;
  }

  public void setMessageSink(final MessageSink messageSink) {
    this.messageSink = messageSink;
  }

  public String getWeightProperty() {
    return weightProperty;
  }

  public String getOutputProperty() {
    return outputProperty;
  }

  public String getScaledOutputProperty() {
    return scaledOutputProperty;
  }

  public boolean isHigherWeightsAreCloser() {
    return higherWeightsAreCloser;
  }

}
