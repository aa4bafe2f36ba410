/*
 * Stand-in for the host platform's security service: marks a method that runs with the system's
 * rights rather than the current user's. The stand-in's one user already holds every permission.
 */
package com.pb.spectrum.api.security;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface SystemMethod {
}
