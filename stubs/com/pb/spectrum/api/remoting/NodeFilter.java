/*
 * Stand-in for the host platform's cluster messaging: the kind of server a remote call goes to.
 * The cluster is this one server, which is of every kind.
 */
package com.pb.spectrum.api.remoting;

public enum NodeFilter {
    Runtime,
    Configuration
}
