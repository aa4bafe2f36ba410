/*
 * Immutable per-model reindex result holding the model name, a PASSED or FAILED status, the
 * provider and a failure message. A null provider or message is stored as an empty string.
 * toString renders the object as JSON through Jackson and falls back to a hand-built string of the
 * same four fields if serialization fails.
 */
package com.g1.dcg.graph.neo4j.util;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

@XmlAccessorType(XmlAccessType.FIELD)
public class ReindexStatus implements Serializable {
  public static final String PASSED = "PASSED";
  public static final String FAILED = "FAILED";

  private final String modelName;
  private final String status;
  private final String indexProvider;
  private final String failureMessage;

  public ReindexStatus(String modelName, boolean passed, String indexProvider, String failureMessage) {
    this.modelName = modelName;
    this.status = passed ? PASSED : FAILED;
    this.indexProvider = indexProvider==null ? "" : indexProvider;
    this.failureMessage = failureMessage==null ? "" : failureMessage;
  }

  /**
   * Private no-argument form yielding a FAILED status with a null model name and an empty provider
   * and message.
   */
  private ReindexStatus() {
    this(null, false, null, null);
  }

  @Override
  public String toString() {
    // A new ObjectMapper per call; Jackson reads the four values through the public getters.
    ObjectMapper objectMapper = new ObjectMapper();
    try {
      return objectMapper.writeValueAsString(this);
    } catch (JsonProcessingException e) {
      return "ReindexStatus{" +
        "modelName:\"" + modelName + '"' +
        ", status:\"" + status+'"' +
        ", indexProvider:\"" + indexProvider+'"' +
        ", failureMessage:\"" + failureMessage + '"' +
        '}';
    }
  }

  public String getModelName() {
    return modelName;
  }

  public String getStatus() {
    return status;
  }

  public String getIndexProvider() {
    return indexProvider;
  }

  public String getFailureMessage() {
    return failureMessage;
  }
}
