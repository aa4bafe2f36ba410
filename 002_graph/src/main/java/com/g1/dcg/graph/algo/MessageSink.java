/*
 * Callback for text messages; AbstractCentralityImpl holds one set through setMessageSink.
 */
package com.g1.dcg.graph.algo;

public interface MessageSink {

  void addMessage(final String message);

}
