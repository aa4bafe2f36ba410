/*
 * Stand-in for the host platform's aggregator: one level of the tree that flat rows are grouped
 * into. A level holds fields, each read from a row by its path and written under its name, and
 * child levels, each written as a list of records under its name. A grouping level merges the
 * records that agree on their fields into one; a collected field gathers the values of the merged
 * rows into a list instead of taking part in that comparison.
 */
package com.pb.spectrum.common.aggregator;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Level {

    final boolean grouping;
    final List<Field> fields = new ArrayList<>();
    final Map<String, Level> children = new LinkedHashMap<>();

    public Level(boolean grouping) {
        this.grouping = grouping;
    }

    public void addField(String path, String name, boolean collected) {
        fields.add(new Field(path, name, collected));
    }

    public Level getChild(String name) {
        return children.get(name);
    }

    public Level addChild(String name, boolean grouping) {
        Level child = new Level(grouping);
        children.put(name, child);
        return child;
    }

    static final class Field {
        final String path;
        final String name;
        final boolean collected;

        Field(String path, String name, boolean collected) {
            this.path = path;
            this.name = name;
            this.collected = collected;
        }
    }
}
