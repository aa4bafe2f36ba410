/*
 * Stand-in for the host platform's dataflow stage SDK: the parsed settings of a stage.
 */
package com.g1.dcg.stage;

public interface Settings {
}
