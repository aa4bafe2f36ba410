/*
 * Stand-in for the host platform's event service: receives the events it was registered for.
 */
package com.pb.spectrum.api.event;

import java.io.Serializable;

public interface ProductEventListener {

    void handleEvent(Serializable event);
}
