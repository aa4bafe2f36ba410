package com.g1.dcg.graph.monitor.notification;

import javax.xml.bind.annotation.adapters.XmlAdapter;

/**
 * Adapter that swaps new lines (\n) and carriage returns (\r) in text during
 * JAXB marshalling and unmarshalling.
 */
class AdapterXmlNewLine extends XmlAdapter<String, String> {

  /**
   * Called when unmarshalling; replaces new lines with carriage returns.
   */
  @Override
  public String unmarshal(String value) throws Exception {
    // A newline has no special meaning in a regex, so each "\n" maps to "\r", e.g. "a\nb" becomes
    // "a\rb".
    return value.replaceAll("\n", "\r");
  }

  /**
   * Called when marshalling; replaces carriage returns with new lines.
   */
  @Override
  public String marshal(String value) throws Exception {
    return value.replaceAll("\r", "\n");
  }

}
