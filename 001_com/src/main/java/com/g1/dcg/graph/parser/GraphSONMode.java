/*
 * Three GraphSON output modes: compact, normal and extended.
 */
package com.g1.dcg.graph.parser;

enum GraphSONMode {
	COMPACT,
	NORMAL,
	EXTENDED

}
