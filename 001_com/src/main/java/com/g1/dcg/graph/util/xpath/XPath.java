/*
 * Holds a slash-separated path as a list of segments, stepped through one segment at a time by
 * getFirst and getChild. A leading "." segment is dropped whenever a path is built, so "./a/b"
 * holds ["a", "b"].
 */
package com.g1.dcg.graph.util.xpath;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

public class XPath {
    private static final String CURRENT_LEVEL = ".";
    static final String PARENT_LEVEL = "..";

    private List<String> elements;

    public XPath(String path) {
        this(Arrays.asList(path.split("/")));
    }

    /**
     * Only the first segment is checked, but getChild builds a new XPath, so a "." is dropped once
     * it reaches the front: "a/./b" is ["a", ".", "b"] and its child is ["b"].
     */
    private XPath(List<String> elements) {
        this.elements = elements;
        if (elements.size()>0) {
            String element = elements.get(0);
            if (element == null || Objects.equals(element, CURRENT_LEVEL)) {
                this.elements = this.trimFirst();
            }
        }
    }

    String getFirst() {
        return elements.isEmpty()? "": elements.get(0);
    }

    XPath getChild() {
        return new XPath(this.trimFirst());
    }

    private List<String> trimFirst() {
        return elements.size()>1? elements.subList(1, elements.size()): Collections.emptyList();
    }

    @Override
    public String toString() {
        if (elements.isEmpty()) {
            return "";
        } else {
            StringBuilder sb = new StringBuilder();
            elements.forEach((element) -> {
                sb.append(element).append('/');
            });
            sb.setLength(sb.length() - 1);
            return sb.toString();
        }
    }
    public boolean isEmpty() {
        return elements.isEmpty();
    }
}
