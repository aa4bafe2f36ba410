/*
 * Stand-in for the host platform's aggregator: groups flat rows into records shaped by a tree of
 * levels (see Level). Consecutive rows that agree on the fields of a grouping root level become
 * one record, and within it the child records that agree on their own fields are merged, at every
 * depth. The levels may grow while the rows are read; a field a row lacks counts as empty. The
 * rows are read as the records are asked for, once.
 */
package com.pb.spectrum.common.aggregator;

import com.g1.dcg.stage.DataMap;
import com.g1.dcg.stage.DataMapFactory;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;

public class AggregatingIterable implements Iterable<Object> {

    private final DataMapFactory dataMapFactory;
    private final Iterator<Map> rows;
    private final Level root;

    public AggregatingIterable(DataMapFactory dataMapFactory, Iterator<Map> rows, Level root) {
        this.dataMapFactory = dataMapFactory;
        this.rows = rows;
        this.root = root;
    }

    @Override
    public Iterator<Object> iterator() {
        return new Iterator<Object>() {
            // The first row of the next record, read while finding the end of the current one.
            private Node pending;

            @Override
            public boolean hasNext() {
                return pending != null || rows.hasNext();
            }

            @Override
            public Object next() {
                if (!hasNext()) {
                    throw new NoSuchElementException();
                }
                Node group = pending != null ? pending : build(root, rows.next());
                pending = null;
                if (root.grouping) {
                    while (rows.hasNext()) {
                        Node node = build(root, rows.next());
                        if (node.key.equals(group.key)) {
                            merge(root, group, node);
                        } else {
                            pending = node;
                            break;
                        }
                    }
                }
                return toDataMap(group);
            }
        };
    }

    private Node build(Level level, Map<?, ?> row) {
        Node node = new Node();
        for (Level.Field field : level.fields) {
            boolean present = row.containsKey(field.path);
            Object value = row.get(field.path);
            if (field.collected) {
                if (present) {
                    node.collected.computeIfAbsent(field.name, name -> new ArrayList<>()).add(value);
                }
            } else {
                node.key.add(value);
                if (present) {
                    node.values.put(field.name, value);
                }
            }
        }
        // Fields only ever get added, so a row read before a field was known compares as if it
        // lacked that field.
        while (!node.key.isEmpty() && node.key.get(node.key.size() - 1) == null) {
            node.key.remove(node.key.size() - 1);
        }
        for (Map.Entry<String, Level> child : level.children.entrySet()) {
            Node childNode = build(child.getValue(), row);
            Map<Object, Node> childNodes = new LinkedHashMap<>();
            childNodes.put(child.getValue().grouping ? childNode.key : new Object(), childNode);
            node.children.put(child.getKey(), childNodes);
        }
        return node;
    }

    private void merge(Level level, Node into, Node from) {
        for (Map.Entry<String, List<Object>> collected : from.collected.entrySet()) {
            into.collected.computeIfAbsent(collected.getKey(), name -> new ArrayList<>()).addAll(collected.getValue());
        }
        for (Map.Entry<String, Map<Object, Node>> child : from.children.entrySet()) {
            Level childLevel = level.children.get(child.getKey());
            Map<Object, Node> target = into.children.computeIfAbsent(child.getKey(), name -> new LinkedHashMap<>());
            for (Map.Entry<Object, Node> childNode : child.getValue().entrySet()) {
                Node existing = target.get(childNode.getKey());
                if (existing == null) {
                    target.put(childNode.getKey(), childNode.getValue());
                } else {
                    merge(childLevel, existing, childNode.getValue());
                }
            }
        }
    }

    private DataMap toDataMap(Node node) {
        DataMap record = dataMapFactory.create();
        for (Map.Entry<String, Object> value : node.values.entrySet()) {
            record.put(value.getKey(), value.getValue());
        }
        for (Map.Entry<String, List<Object>> collected : node.collected.entrySet()) {
            record.put(collected.getKey(), collected.getValue());
        }
        for (Map.Entry<String, Map<Object, Node>> child : node.children.entrySet()) {
            List<Object> records = new ArrayList<>();
            for (Node childNode : child.getValue().values()) {
                records.add(toDataMap(childNode));
            }
            record.put(child.getKey(), records);
        }
        return record;
    }

    private static final class Node {
        final List<Object> key = new ArrayList<>();
        final Map<String, Object> values = new LinkedHashMap<>();
        final Map<String, List<Object>> collected = new LinkedHashMap<>();
        final Map<String, Map<Object, Node>> children = new LinkedHashMap<>();
    }
}
