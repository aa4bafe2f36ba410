/*
 * Stand-in for the host platform's HTTP client factory: hands out clients that send requests
 * through the JDK's HTTP client, and names the protocol the servers of this platform are reached
 * by (plain HTTP here).
 */
package com.pb.spectrum.api.http;

import java.time.Duration;

public class HttpClientFactory {

    private static final String DEFAULT_PROTOCOL = "http";
    private static final Duration CONNECT_TIMEOUT = Duration.ofSeconds(30);

    private final java.net.http.HttpClient client = java.net.http.HttpClient.newBuilder()
            .connectTimeout(CONNECT_TIMEOUT)
            .followRedirects(java.net.http.HttpClient.Redirect.NORMAL)
            .build();

    public String getDefaultProtocol() {
        return DEFAULT_PROTOCOL;
    }

    public HttpClient create() {
        return new HttpClient(client);
    }
}
