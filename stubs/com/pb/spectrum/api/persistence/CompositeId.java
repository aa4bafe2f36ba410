/*
 * Stand-in for the host platform's persistence API: marks an id class made of several values.
 * Two ids address the same entity when the values of their @Property fields are equal.
 */
package com.pb.spectrum.api.persistence;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface CompositeId {
}
