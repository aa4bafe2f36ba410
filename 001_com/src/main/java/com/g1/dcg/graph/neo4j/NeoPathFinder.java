package com.g1.dcg.graph.neo4j;

import com.g1.dcg.graph.DcgNode;
import com.g1.dcg.graph.EdgeInterface;
import com.g1.dcg.graph.NodeInterface;
import com.g1.dcg.graph.util.CloseableIterable;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.Set;
import java.util.stream.Collectors;

import org.neo4j.graphdb.Direction;
import org.neo4j.graphdb.RelationshipType;

/**
 * Utility class to find paths between entities in the DCG graph store (Neo4J).<br>
 * Current implementation uses simple breadth-first search uni-directionally from the source.
 */
class NeoPathFinder implements PathFinder {

    private final NeoGraph graph;
    private final DcgNode startNode;
    private final DcgNode endNode;
    private final RelationshipType[] relationshipTypes;
    private final int maxPaths;
    private final int maxPathLength;
    private final long timeout;
    private String reasonStopped;

    private int shortest = -1;
    private Set<List<EdgeInterface>> paths = new HashSet<>();
    private Set<NodeInterface> visited = new HashSet<>();
    private Queue<Path> queue = new LinkedList<>();
    private long stopTime = 0;

    private NeoPathFinder(NeoGraph graph, DcgNode source, DcgNode dest, Collection<String> relationshipTypes,
                          int maxPaths, int maxPathLength, long timeout) {
        this.graph = graph;
        this.startNode = source;
        this.endNode = dest;
        this.relationshipTypes = getRelationshipTypes(relationshipTypes);
        this.maxPaths = maxPaths;
        this.maxPathLength = maxPathLength;
        this.timeout = timeout;
    }

    /**
     * Converts the incoming relationship names into Neo4J relationship types.
     */
    private RelationshipType[] getRelationshipTypes(Collection<String> relationshipTypes) {
        if (relationshipTypes == null || relationshipTypes.isEmpty()) {
            return null;
        }
        List<RelationshipType> l = relationshipTypes.stream().map(RelationshipType::withName)
                .collect(Collectors.toList());
        return l.toArray(new RelationshipType[l.size()]);
    }

    /**
     * Returns a path finder between the 2 entities.
     *
     * @throws IllegalArgumentException if the list of entity ids does not contain exactly 2 entries.
     */
    static NeoPathFinder getShortestPaths(NeoGraph graph, List<Object> entityIds,
                                                       Collection<String> relTypes,
                                                       int maxPaths, int maxLen, long timeoutInMs) {
        if (entityIds.size() != 2) {
            throw new IllegalArgumentException("Current implementation supports finding paths " +
                    "between 2 entities only.");
        }
        // Find the start and end entities.
        Iterator<Object> iterator = entityIds.iterator();
        DcgNode start = graph.getNode(iterator.next());
        DcgNode end = graph.getNode(iterator.next());
        return new NeoPathFinder(graph, start, end, relTypes, maxPaths, maxLen, timeoutInMs);
    }

    @Override
    public String getReasonStopped() {
        return this.reasonStopped;
    }

    @Override
    public Collection<List<EdgeInterface>> findShortestPaths() throws IllegalArgumentException {
        // A timeout of zero disables the deadline; stopTime stays 0, which canContinue and
        // shouldStop read as no limit.
        stopTime = (timeout == 0) ? 0 : System.currentTimeMillis() + timeout;
        queue.add(new Path(startNode));
        while (shouldContinue()) {
            Path p = queue.remove();
            // Paths leave the FIFO queue in non-decreasing length, so once one reaches the length
            // of the first path found, every path of that length has already been expanded and the
            // search can end.
            if (shouldStop(p.length())) {
                break;
            }
            // A node is marked visited only when dequeued, not when enqueued, so two paths of
            // equal length to the same node can both stay queued; this is what lets several
            // shortest paths be collected.
            visited.add(p.last);
            if (this.relationshipTypes == null) {
                // With no type filter, outgoing edges lead to their object and incoming edges to
                // their subject, so the graph is walked as undirected.
                try (CloseableIterable<EdgeInterface> xs = graph.getEdgesInTx(p.last, null, null, false)) {
                    Iterator<EdgeInterface> iterator1 = xs.iterator();
                    // The edge loop checks only the path count and deadline; the reason for
                    // stopping is set by shouldStop on the next dequeue.
                    while (iterator1.hasNext() && canContinue()) {
                        EdgeInterface x = iterator1.next();
                        visitEdge(endNode, p, x, x.getObject());
                    }
                }
                try (CloseableIterable<EdgeInterface> xs = graph.getEdgesInTx(p.last, null, null, true)) {
                    Iterator<EdgeInterface> iterator1 = xs.iterator();
                    while (iterator1.hasNext() && canContinue()) {
                        EdgeInterface x = iterator1.next();
                        visitEdge(endNode, p, x, x.getSubject());
                    }
                }
            } else {
                try (CloseableIterable<EdgeInterface> xs = graph.getEdgesInTx(p.last, Direction.BOTH,
                        this.relationshipTypes)) {
                    Iterator<EdgeInterface> iterator1 = xs.iterator();
                    while (iterator1.hasNext() && canContinue()) {
                        EdgeInterface x = iterator1.next();
                        visitEdge(endNode, p, x, x.getOther(p.last));
                    }
                }
            }
        }
        return paths;
    }

    private boolean canContinue() {
        // A maxPaths of zero or less means unlimited.
        return (maxPaths <= 0 || paths.size() < maxPaths)
                && (stopTime == 0 || System.currentTimeMillis() < stopTime);
    }

    /**
     * Tests whether we should continue searching for paths.
     */
    private boolean shouldContinue() {
        if (queue.isEmpty()) {
            reasonStopped = "All paths searched";
        }
        return reasonStopped == null;
    }

    /**
     * Tests whether we should stop searching for further paths.
     * The search stops if:-
     * <ul><li>The maximum path length has been reached.</li>
     * <li>All paths of the same length as the first path found have been found.</li>
     * <li>The maximum number of paths has been exceeded.</li>
     * <li>The defined timeout has been exceeded</li></ul>
     *
     * @param pathLength The current path length
     * @return true if the search should stop.
     */
    private boolean shouldStop(int pathLength) {
        // pathLength counts edges already on the dequeued path, so with maxPathLength 3 a dequeued
        // path of length 3 stops the search before it is extended to 4 edges.
        if (maxPathLength > 0 && pathLength >= maxPathLength) {
            reasonStopped = "No paths found with length at most " + maxPathLength;
        } else if (shortest != -1 && pathLength >= shortest) {
            reasonStopped = "All paths found with length " + shortest;
        } else if (maxPaths > 0 && paths.size() > maxPaths) {
            reasonStopped = "Maximum paths reached";
        } else if (stopTime != 0 && System.currentTimeMillis() > stopTime) {
            reasonStopped = "Timeout reached";
        }
        return reasonStopped != null;
    }

    private void visitEdge(NodeInterface endNode, Path p, EdgeInterface x, NodeInterface o) {
        // Reaching the end node records the path and does not enqueue it, so the search never
        // walks past the destination.
        if (o.equals(endNode)) {
            // The copy keeps p unchanged, since addEdge mutates in place and p is reused for the
            // other edges of the same node.
            addShortestPath(new Path(p).addEdge(x, endNode).edges);
        } else if (!visited.contains(o)) {
            queue.add(new Path(p).addEdge(x, o));
        }
    }

    private void addShortestPath(List<EdgeInterface> p) {
        // Only the first path found sets shortest; with breadth-first order it has the minimum
        // edge count.
        if (shortest == -1) {
            shortest = p.size();
        }
        // paths is a set of edge lists, so the same edge sequence reached twice is stored once.
        paths.add(p);
    }

    /**
     * Convenience class representing a path being searched. Contains the list of relationships
     * traversed so far and the last node visited.
     */
    private static class Path {
        List<EdgeInterface> edges;
        NodeInterface last;

        Path(Path path) {
            edges = new ArrayList<>(path.edges);
            last = path.last;
        }

        Path(NodeInterface last) {
            this.edges = new ArrayList<>();
            this.last = last;
        }

        Path addEdge(EdgeInterface rel, NodeInterface node) {
            this.edges.add(rel);
            this.last = node;
            return this;
        }

        int length() {
            return edges.size();
        }

        @Override
        public String toString() {
            return edges.toString() + "=>" + last;
        }
    }
}
