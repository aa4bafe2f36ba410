/*
 * Stand-in for the host platform's module annotation: marks a class that the server publishes as
 * one of the module's manager services (SOAP or REST).
 */
package com.g1.dcg.manager;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface Manager {
}
