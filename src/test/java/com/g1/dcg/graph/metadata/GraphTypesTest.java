package com.g1.dcg.graph.metadata;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import com.pb.spectrum.api.datetime.Date;
import com.pb.spectrum.api.datetime.DateTime;
import com.pb.spectrum.api.datetime.Time;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

/**
 * The type names the schema records for property values.
 */
public class GraphTypesTest {

    @Test
    public void typeNamesOfPropertyValues() {
        // 30 and 30L, and 1.5f and 1.5d, are unequal keys, so each boxed type gets its own entry
        // and its own expected name.
        Map<Object, String> names = new LinkedHashMap<>();
        names.put("Oslo", "string");
        // A StringBuilder is named string as well, not only a String.
        names.put(new StringBuilder("Rome"), "string");
        names.put(30, "int");
        names.put(30L, "long");
        names.put(1.5f, "float");
        names.put(1.5d, "double");
        names.put(true, "boolean");
        names.put(new BigDecimal("1.50"), "bigdecimal");
        names.put(new Date(2020, 1, 31), "date");
        names.put(new DateTime(2020, 1, 31, 12, 0, 0), "datetime");
        names.put(new Time(12, 0, 0), "time");
        // The value's class name is the failure message, so a failing entry names the Java type it
        // was given.
        names.forEach((value, name) -> assertEquals(value.getClass().getName(), name, GraphTypes.getObjectType(value)));

        assertNull(GraphTypes.getObjectType(null));
        // These are refused: a short, the java.util Date (not the datetime Date above) and an
        // array.
        List<Object> unsupported = Arrays.asList((short) 1, new java.util.Date(0L), new Object[] {"a"});
        for (Object value : unsupported) {
            try {
                GraphTypes.getObjectType(value);
                fail("accepted " + value.getClass().getName());
            } catch (IllegalArgumentException expected) {
                // a value that cannot be stored in a model has no type name
            }
        }
    }
}
