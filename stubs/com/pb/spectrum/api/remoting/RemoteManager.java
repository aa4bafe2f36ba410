/*
 * Stand-in for the host platform's cluster messaging: marks an interface whose calls the platform
 * sends to the bean of that name on a server of the given kind. Messaging that commands other
 * servers is not rebuilt: the cluster is this one server, so the bean that implements the
 * interface in this process is handed in directly and answers the calls itself.
 */
package com.pb.spectrum.api.remoting;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface RemoteManager {

    String beanName();

    NodeFilter nodeType();

    MessageType destinationType();

    boolean async();
}
