/*
 * Converts raw property values in a change map into typed Java values in place, using the declared
 * type of the matching model property. Keys with no model property, null values and types outside
 * the seven handled ones keep their original values.
 */
package com.g1.dcg.graph.stream;

import com.g1.dcg.graph.metadata.impl.TypedGraphPropertyImpl;
import com.pb.spectrum.api.datetime.Date;
import com.pb.spectrum.api.datetime.DateTime;
import com.pb.spectrum.api.datetime.Time;

import java.util.Map;

/**
 * Utility class for json
 */
public class JsonUtils {

    /**
     * Each value is first turned into text with String.valueOf and then parsed, so an Integer 42
     * for a long property becomes Long 42 and a Double 1.5 for a bigdecimal property becomes
     * BigDecimal 1.5; text that does not parse, such as 3.0 for a long, throws
     * NumberFormatException out of this method, leaving keys converted earlier already replaced.
     */
    public static void parseAndUpdateJsonData(
            Map<String, Object> propertyChanges,
            Map<String, TypedGraphPropertyImpl> modelProperties) {

        for (String key : propertyChanges.keySet()) {
            TypedGraphPropertyImpl graphProperty = modelProperties.get(key);
            if (graphProperty != null) {
               String type = graphProperty.getType();
                // The value is read and written under the property's own name, not the loop key
                // that found the property.
                Object value = propertyChanges.get(graphProperty.getName());

                if (value != null) {
                    switch (type) {
                        case "long":
                            String longString = String.valueOf(value);
                            propertyChanges.put(graphProperty.getName(), new Long(longString));
                            break;
                        case "double":
                            String doubleString = String.valueOf(value);
                            propertyChanges.put(graphProperty.getName(), new Double(doubleString));
                            break;
                        case "float":
                            String floatString = String.valueOf(value);
                            propertyChanges.put(graphProperty.getName(), new Float(floatString));
                            break;
                        case "bigdecimal":
                            String bigDecimalString = String.valueOf(value);
                            propertyChanges.put(graphProperty.getName(), new java.math.BigDecimal(bigDecimalString));
                            break;
                        case "date":
                            // Needs ISO text in the form yyyy-MM-dd; year, month number from 1 to
                            // 12 and day are passed separately to the platform Date.
                            java.time.LocalDate localDate = java.time.LocalDate.parse(String.valueOf(value));
                            propertyChanges.put(graphProperty.getName(), new Date(localDate.getYear(), localDate.getMonthValue(), localDate.getDayOfMonth()));
                            break;
                        case "datetime":
                            // Needs ISO text such as yyyy-MM-ddTHH:mm:ss; any fraction of a second
                            // is lost because only whole seconds are passed on.
                            java.time.LocalDateTime localDateTime = java.time.LocalDateTime.parse(String.valueOf(value));
                            propertyChanges.put(graphProperty.getName(), new DateTime(localDateTime.getYear(), localDateTime.getMonthValue(), localDateTime.getDayOfMonth(),
                                    localDateTime.getHour(), localDateTime.getMinute(), localDateTime.getSecond()));
                            break;
                        case "time":
                            // Accepts ISO time text such as HH:mm or HH:mm:ss; missing seconds
                            // come through as 0 and fractions are dropped.
                            java.time.LocalTime localTime = java.time.LocalTime.parse(String.valueOf(value));
                            propertyChanges.put(graphProperty.getName(), new Time(localTime.getHour(), localTime.getMinute(), localTime.getSecond()));
                            break;
                    }
                }
            }
        }
    }

}
