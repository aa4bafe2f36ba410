/*
 * Stand-in for the host platform's server information: this machine's host name and the HTTP
 * port the server is reached on (system property "platform.http.port", default 8080). The host
 * name may be set with the system property "platform.host".
 */
package com.pb.spectrum.api.platform;

import java.net.InetAddress;
import java.net.UnknownHostException;

public class PlatformInfo {

    public static final String HOST_PROPERTY = "platform.host";
    public static final String HTTP_PORT_PROPERTY = "platform.http.port";

    /**
     * This server's id in the cluster, in the form "host:port".
     */
    public String getInstanceIdentifier() {
        return getHostName() + ':' + System.getProperty(HTTP_PORT_PROPERTY, "8080");
    }

    private static String getHostName() {
        String host = System.getProperty(HOST_PROPERTY);
        if (host != null) {
            return host;
        }
        try {
            return InetAddress.getLocalHost().getHostName();
        } catch (UnknownHostException e) {
            return "localhost";
        }
    }
}
