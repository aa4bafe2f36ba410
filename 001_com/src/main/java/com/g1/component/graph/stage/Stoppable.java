/*
 * Something that can be asked to stop the work it is running.
 */
package com.g1.component.graph.stage;

public interface Stoppable {

    void requestStop();
}
