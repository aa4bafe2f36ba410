/*
 * Stand-in for the host platform's persistence API: declares an index over stored fields. The
 * in-memory store scans every entity of a type, so it needs no index structure.
 */
package com.pb.spectrum.api.persistence;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({})
public @interface Index {

    String[] fields();
}
