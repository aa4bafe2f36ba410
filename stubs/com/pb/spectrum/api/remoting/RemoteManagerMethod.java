/*
 * Stand-in for the host platform's cluster messaging: overrides, for one method of a
 * @RemoteManager interface, whether the call waits for its answer.
 */
package com.pb.spectrum.api.remoting;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface RemoteManagerMethod {

    boolean async();
}
