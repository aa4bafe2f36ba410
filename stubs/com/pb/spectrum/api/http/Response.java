/*
 * Stand-in for the host platform's HTTP response: the body as an entity.
 */
package com.pb.spectrum.api.http;

public class Response {

    private final Entity entity;

    Response(Entity entity) {
        this.entity = entity;
    }

    public Entity getEntity() {
        return entity;
    }
}
