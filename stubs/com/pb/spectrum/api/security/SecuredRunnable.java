/*
 * Stand-in for the host platform's security service: marks a Runnable that runs as the user who
 * created it, on whatever thread runs it. The stand-in ProductSecurityManager has one user, who is
 * the current user on every thread, so such a Runnable always runs as that user.
 */
package com.pb.spectrum.api.security;

import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Inherited
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface SecuredRunnable {
}
