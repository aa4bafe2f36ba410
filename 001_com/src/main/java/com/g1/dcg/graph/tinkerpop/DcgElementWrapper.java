/*
 * Base class of the element wrappers; holds private path, name and numbering fields.
 */
package com.g1.dcg.graph.tinkerpop;

import java.util.List;

public class DcgElementWrapper {
    private List<String> paths;
    private String name;
    private boolean nameAsType;

    private int count;
    private int uniqueId;
    private int pipeNumber;
}
