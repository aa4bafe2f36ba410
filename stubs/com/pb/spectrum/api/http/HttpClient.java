/*
 * Stand-in for the host platform's HTTP client: posts a request's body with its headers through
 * the JDK's HTTP client and hands back the response. A status of 400 or above fails the call.
 */
package com.pb.spectrum.api.http;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.apache.commons.io.IOUtils;

public class HttpClient {

    private static final int MAX_ERROR_BODY = 1000;

    private final java.net.http.HttpClient client;

    HttpClient(java.net.http.HttpClient client) {
        this.client = client;
    }

    public Response post(Request request) throws HttpClientException {
        HttpRequest.Builder builder;
        try {
            builder = HttpRequest.newBuilder(URI.create(request.getUrl()))
                    .POST(HttpRequest.BodyPublishers.ofString(request.getBody(), StandardCharsets.UTF_8));
            for (Map.Entry<String, String> header : request.getHeaders().entrySet()) {
                builder.header(header.getKey(), header.getValue());
            }
        } catch (IllegalArgumentException e) {
            throw new HttpClientException("Invalid request to " + request.getUrl() + ": " + e.getMessage(), e);
        }
        HttpResponse<InputStream> response;
        try {
            response = client.send(builder.build(), HttpResponse.BodyHandlers.ofInputStream());
        } catch (IOException e) {
            throw new HttpClientException("Request to " + request.getUrl() + " failed: " + e.getMessage(), e);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new HttpClientException("Request to " + request.getUrl() + " interrupted", e);
        }
        if (response.statusCode() >= 400) {
            String body;
            try (InputStream in = response.body()) {
                body = IOUtils.toString(in, StandardCharsets.UTF_8);
            } catch (IOException e) {
                body = "";
            }
            if (body.length() > MAX_ERROR_BODY) {
                body = body.substring(0, MAX_ERROR_BODY);
            }
            throw new HttpClientException("Request to " + request.getUrl() + " answered status "
                    + response.statusCode() + (body.isEmpty() ? "" : ": " + body));
        }
        return new Response(new Entity(response.body()));
    }
}
