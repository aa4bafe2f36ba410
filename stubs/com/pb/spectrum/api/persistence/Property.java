/*
 * Stand-in for the host platform's persistence API: marks a stored field of an entity or of a
 * composite id, optionally stored through a FieldConverter.
 */
package com.pb.spectrum.api.persistence;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface Property {

    /**
     * Converter between the field's value and its stored form; FieldConverter itself means none.
     */
    @SuppressWarnings("rawtypes")
    Class<? extends FieldConverter> converter() default FieldConverter.class;
}
