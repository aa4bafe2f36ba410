/*
 * Stand-in for the host platform's HTTP request: a URL, a text body and its headers.
 */
package com.pb.spectrum.api.http;

import java.util.LinkedHashMap;
import java.util.Map;

public class Request {

    private final String url;
    private final String body;
    private final Map<String, String> headers = new LinkedHashMap<>();

    public Request(String url, String body) {
        this.url = url;
        this.body = body;
    }

    public void addHeader(String name, String value) {
        headers.put(name, value);
    }

    String getUrl() {
        return url;
    }

    String getBody() {
        return body;
    }

    Map<String, String> getHeaders() {
        return headers;
    }
}
