/*
 * Stand-in for the host platform's persistence API: marks a class whose instances the
 * EntityManager stores (and whose @Id field keys an EntityCache).
 */
package com.pb.spectrum.api.persistence;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface NodeEntity {

    /**
     * Name of the stored entity type; empty means the simple class name.
     */
    String name() default "";
}
