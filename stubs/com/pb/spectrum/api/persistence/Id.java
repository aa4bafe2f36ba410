/*
 * Stand-in for the host platform's persistence API: marks the field that identifies a stored
 * entity. Its value is a plain value or an object of a @CompositeId class.
 */
package com.pb.spectrum.api.persistence;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface Id {
}
