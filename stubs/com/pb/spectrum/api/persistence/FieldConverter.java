/*
 * Stand-in for the host platform's persistence API: converts a field's value to the form it is
 * stored in and back.
 */
package com.pb.spectrum.api.persistence;

public interface FieldConverter<V, S> {

    S marshal(V value);

    V unmarshal(S value);
}
