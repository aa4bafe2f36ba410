/*
 * Rewrites result-map keys of the form base$(property) so that each element value is filed under
 * base followed by that element's property value. apply copies the map only when the first such
 * key is found and removes the pattern key from the copy. It then adds the single element, or each
 * list item, through addElementToMap. Other maps and non-map inputs are returned as they are.
 */
package com.g1.dcg.graph.query.transform;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.tinkerpop.gremlin.structure.Element;
import org.apache.tinkerpop.gremlin.structure.Property;

class NameResolver implements Function<Object,Object> {
  /**
   * Example: "person$(name)" gives group 1 "person" and group 2 "$(name)", and the property name
   * may not contain '/'.
   */
  private static final Pattern PATTERN = Pattern.compile("(.*)(\\$\\([^/]*\\))");

  @Override
  public Object apply(Object o) {
    if (o instanceof Map) {
      Map<String, Object> newMap = null;
      @SuppressWarnings("unchecked") Map<String, Object> map = (Map<String, Object>) o;
      for (Map.Entry<String, Object> entry : map.entrySet()) {
        String key = entry.getKey();
        Object value = entry.getValue();
        if (key.endsWith(")")) {
          Matcher matcher = PATTERN.matcher(key);
          if (matcher.matches()) {
            String base = matcher.group(1);
            String variable = matcher.group(2);
            String propertyName = variable.substring(2, variable.length() - 1);
            newMap = getNewMap(map, newMap, key);
            if (value instanceof Element) {
              addElementToMap(newMap, base, propertyName, value);
            } else if (value instanceof List) {
              for (Object item : (List<?>) value) {
                addElementToMap(newMap, base, propertyName, item);
              }
            }
          }
        }
      }
      o = newMap == null ? map : newMap;
    }
    return o;
  }

  private Map<String, Object> getNewMap(Map<String, Object> map, Map<String, Object> newMap,
      String key) {
    if (newMap == null) {
      newMap = new HashMap<>(map);
    }
    newMap.remove(key);
    return newMap;
  }

  private void addElementToMap(Map<String, Object> map, String base, String propertyName,
      Object newValue) {
    if (newValue instanceof Element) {
      Element element = (Element) newValue;
      Property<Object> property = element.property(propertyName);
      // A missing property yields an empty suffix, so the element is filed under the bare base.
      // For a vertex whose name is Ann, the key person$(name) becomes personAnn.
      String propertyValue = property.isPresent() ? property.value().toString() : "";
      Object currentValue = map.get(base + propertyValue);
      // Values landing on one key, including a value copied from the input map, are gathered into
      // a list in arrival order.
      if (currentValue == null) {
        map.put(base + propertyValue, element);
      } else {
        List<Object> list;
        if (currentValue instanceof List) {
          list = (List<Object>)currentValue;
        } else {
          map.put(base + propertyValue, list = new ArrayList<>());
          list.add(currentValue);
        }
        list.add(element);
      }
    } else {
      throw new IllegalArgumentException("Cannot resolve property name " + propertyName
          + " for item of type " + newValue.getClass().getName());
    }
  }
}
