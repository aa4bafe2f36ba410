/*
 * Stand-in for the host platform's scheduling API: what a schedule runs, handed the context it was
 * scheduled with.
 */
package com.pb.spectrum.api.scheduling;

import java.io.Serializable;

public interface ScheduleCallback {

    void callback(Serializable context);
}
