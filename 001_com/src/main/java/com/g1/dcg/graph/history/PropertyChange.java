package com.g1.dcg.graph.history;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlType;

/**
 * PropertyChange bean represents the value change for a property,
 * holding the property name, the old (from) value and the new (to) value.
 * A Create has only a to value, a Delete has only a from value.
 */
@XmlType(name = "PropertyChange")
public class PropertyChange implements Serializable {
  /**
   * The JAXB constructor leaves name as "" and eventType null. toString then throws, because
   * switching on a null string throws NullPointerException.
   */
  public String name = "";
  public String eventType;
  public Object from;
  public Object to;

  // needed for JAXB
  public PropertyChange() {
    ;
  }

  private PropertyChange(String eventType, String name, Object from, Object to) {
    this.eventType = eventType;
    this.name = name;
    this.from = from;
    this.to = to;
  }

  /**
   * eventType is one of "Create", "Update" or "Delete" here, and toString switches on these exact
   * strings.
   */
  public static PropertyChange newCreate(String name, Object to) {
    return new PropertyChange("Create", name, null, to);
  }

  public static PropertyChange newUpdate(String name, Object from, Object to) {
    return new PropertyChange("Update", name, from, to);
  }

  public static PropertyChange newDelete(String name, Object from) {
    return new PropertyChange("Delete", name, from, null);
  }

  @Override
  public String toString() {
    switch (eventType) {
      case "Create":
        return eventType + " " + name + "=" + String.valueOf(to);
      case "Delete":
        return eventType + " " + name + "=" + String.valueOf(from);
      default:
        // Update, and any other event type, prints both values as "from->to".
        return  eventType + " " + name + ": " + String.valueOf(from) + "->" + String.valueOf(to);
    }
  }
}
