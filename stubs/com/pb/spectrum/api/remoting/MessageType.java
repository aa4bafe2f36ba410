/*
 * Stand-in for the host platform's cluster messaging: how a remote call is delivered.
 */
package com.pb.spectrum.api.remoting;

public enum MessageType {
    PointToPoint
}
