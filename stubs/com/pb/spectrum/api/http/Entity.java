/*
 * Stand-in for the host platform's HTTP response entity: the body, read as a stream. Reading it
 * to the end and closing it releases the connection.
 */
package com.pb.spectrum.api.http;

import java.io.InputStream;

public class Entity {

    private final InputStream content;

    Entity(InputStream content) {
        this.content = content;
    }

    public InputStream getContent() {
        return content;
    }
}
