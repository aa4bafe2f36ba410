/*
 * Finds all shortest paths between two graph nodes by alternating breadth-first searches from the
 * start and end nodes. Each side keeps a queue of partial paths and a map from every node it has
 * reached to the edge lists that reached it. The swap method flips which side the fields queue,
 * visitedFromSource and visitedFromDest refer to. When an edge from the active side reaches a node
 * the other side has recorded, the two halves are joined into one start-to-end edge list.
 * findShortestPaths runs the rounds until shouldStop records a reason, which getReasonStopped then
 * returns.
 */
package com.g1.dcg.graph.neo4j;

import com.g1.dcg.graph.DcgNode;
import com.g1.dcg.graph.EdgeInterface;
import com.g1.dcg.graph.NodeInterface;
import com.g1.dcg.graph.util.CloseableIterable;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.stream.Collectors;

import org.neo4j.graphdb.Direction;
import org.neo4j.graphdb.RelationshipType;

/**
 * Path finder that implements bi-directional search, trying to find all shortest-length paths
 * that stop once the first set of paths is found.
 * <p>
 * Paths are limited to a defined maximum length (if specified)</p>
 * <p>
 * Search is done with a breadth-first search first from the source and then after each search, the
 * direction is switched so that a search from the destination is done.</p>
 * <p>
 * As soon as a node is found that is in the paths from both the source and destination, then that
 * node is in the path from the source to the destination.</p>
 */
class NeoPathFinderBiDirectional implements PathFinder {

    /**
     * Partial paths still to expand from each end, held in breadth-first order of length.
     */
    private Queue<Path> queueFromStart = new LinkedList<>();
    private Queue<Path> queueFromEnd = new LinkedList<>();
    /**
     * For each node reached from one side, the edge lists from that side's root to it; later lists
     * are never longer than the first one stored.
     */
    private Map<NodeInterface, List<List<EdgeInterface>>> visitedFromStart = new HashMap<>();
    private Map<NodeInterface, List<List<EdgeInterface>>> visitedFromEnd = new HashMap<>();
    /**
     * These three fields point at the side being expanded and are flipped by swap; they start on
     * the start side.
     */
    private Queue<Path> queue = queueFromStart;
    private Map<NodeInterface, List<List<EdgeInterface>>> visitedFromSource = visitedFromStart;
    private Map<NodeInterface, List<List<EdgeInterface>>> visitedFromDest = visitedFromEnd;

    /**
     * Each complete path is a list of edges ordered from the start node to the end node; the set
     * drops duplicates that are equal by list contents.
     */
    private Set<List<EdgeInterface>> paths = new HashSet<>();
    private final NeoGraph graph;
    private final DcgNode startNode;
    private final DcgNode endNode;
    private final RelationshipType[] relationshipTypes;
    private final int maxPaths;
    private final int maxPathLength;
    private final long timeout;
    /**
     * Absolute deadline in milliseconds; zero means there is no deadline.
     */
    private long stopTime = 0;
    private String reasonStopped;

    private NeoPathFinderBiDirectional(NeoGraph graph, DcgNode source, DcgNode dest,
                                       Collection<String> relTypes,
                                       int maxPaths, int maxLen, long timeoutInMs) {
        this.graph = graph;
        this.startNode = source;
        this.endNode = dest;
        this.relationshipTypes = getRelationshipTypes(relTypes);
        this.maxPaths = maxPaths;
        this.maxPathLength = maxLen;
        this.timeout = timeoutInMs;
    }

    /**
     * Converts the incoming relationship names into Neo4J relationship types.
     */
    private RelationshipType[] getRelationshipTypes(Collection<String> relationshipTypes) {
        // Null or empty input yields null, which visitEdges takes as follow every relationship
        // type.
        if (relationshipTypes == null || relationshipTypes.isEmpty()) {
            return null;
        }
        List<RelationshipType> l = relationshipTypes.stream().map(RelationshipType::withName)
                .collect(Collectors.toList());
        return l.toArray(new RelationshipType[l.size()]);
    }

    /**
     * Returns a path finder between the specified entities with the specified parameters
     * (bigger than 2 not yet implemented).
     *
     * @throws IllegalArgumentException if the list of entity ids does not contain exactly 2 entries.
     */
    static PathFinder getPathFinder(NeoGraph graph, List<Object> entityIds,
                                                         Collection<String> relTypes,
                                                         int maxPaths, int maxLen, long timeoutInMs) {
        if (entityIds.size() != 2) {
            throw new IllegalArgumentException("Current implementation supports finding paths " +
                    "between 2 entities only.");
        }
        // Find the start and end entities.
        Iterator<Object> iterator = entityIds.iterator();
        // The first id is taken as the start and the second as the end.
        DcgNode start = graph.getNode(iterator.next());
        DcgNode end = graph.getNode(iterator.next());
        return new NeoPathFinderBiDirectional(graph, start, end, relTypes, maxPaths, maxLen, timeoutInMs);
    }

    @Override
    public String getReasonStopped() {
        return this.reasonStopped;
    }

    @SuppressWarnings("MagicNumber")
    @Override
    public Collection<List<EdgeInterface>>  findShortestPaths() throws IllegalArgumentException {
        // A timeout of zero disables the deadline; otherwise, for example, a timeout of 5000 sets
        // the deadline five seconds from now.
        stopTime = (timeout == 0) ? 0 : System.currentTimeMillis() + timeout;
        // Seeding both queues also records each root in its visited map with an empty edge list,
        // so reaching the other root joins with an empty half.
        enqueue(queueFromStart, visitedFromStart, new Path(startNode));
        enqueue(queueFromEnd, visitedFromEnd, new Path(endNode));
        // Counts rounds; each round expands one side only.
        int depth = 0;

        while (!shouldStop(depth)) {
            while (!queue.isEmpty() && canContinue()) {
                Path p = queue.peek();
                // Only paths up to depth/2 long are expanded this round: depth 0 expands the start
                // root, depth 1 the end root, depth 2 start-side paths of length 1, depth 3
                // end-side paths of length 1. Peeking leaves longer paths queued for this side's
                // next round.
                if (p.length() > depth / 2) {
                    break;
                }
                p = queue.remove();
                visitEdges(p);
            }
            // Incrementing before the next shouldStop call means a round that found paths reports
            // the incremented depth in its reason.
            depth++;
            swap();
        }
        return paths;
    }

    private boolean shouldStop(int length) {
        // The checks run in order, so an empty active queue is reported before found paths, and
        // any path found ends the search after the round in which it appeared.
        if (queue.isEmpty()) {
            reasonStopped = "All paths searched";
        } else if (!paths.isEmpty()) {
            reasonStopped = "All paths found with length " + length;
        } else if (maxPathLength > 0 && length >= maxPathLength) {
            reasonStopped = "No paths found with length at most " + maxPathLength;
        } else if (maxPaths > 0 && paths.size() >= maxPaths) {
            reasonStopped = "Maximum paths reached";
        } else if (stopTime != 0 && System.currentTimeMillis() > stopTime) {
            reasonStopped = "Timeout reached";
        }
        return reasonStopped != null;
    }


    /**
     * Adds p to the queue and appends its edge list under its last node in the given map, creating
     * that node's list on first visit.
     */
    private static void enqueue(Queue<Path> queue, Map<NodeInterface, List<List<EdgeInterface>>> visited, Path p) {
        queue.add(p);
        List<List<EdgeInterface>> lists = visited.get(p.last);
        if (lists == null) {
            visited.put(p.last, lists = new ArrayList<>());
        }
        lists.add(p.edges);
    }


    private void swap() {
        // Reference comparison tells which side is active; the visited maps swap roles with the
        // queue so that visitedFromSource always belongs to the active side.
        if (queue == queueFromStart) {
            queue = queueFromEnd;
            visitedFromSource = visitedFromEnd;
            visitedFromDest = visitedFromStart;
        } else {
            queue = queueFromStart;
            visitedFromSource = visitedFromStart;
            visitedFromDest = visitedFromEnd;
        }
    }


    private void visitEdges(Path p) {
        if (this.relationshipTypes == null) {
            // Without a type filter, two edge lookups are made: edges from the first call are
            // followed to their object and edges from the second call to their subject.
            try (CloseableIterable<EdgeInterface> xs = graph.getEdgesInTx(p.last, null, null, false)) {
                Iterator<EdgeInterface> iterator = xs.iterator();
                // canContinue is checked before each edge, so the path cap or the deadline can cut
                // a node's expansion short.
                while (iterator.hasNext() && canContinue()) {
                    EdgeInterface x = iterator.next();
                    visitEdge(p, x, x.getObject());
                }
            }
            try (CloseableIterable<EdgeInterface> xs = graph.getEdgesInTx(p.last, null, null, true)) {
                Iterator<EdgeInterface> iterator1 = xs.iterator();
                while (iterator1.hasNext() && canContinue()) {
                    EdgeInterface x = iterator1.next();
                    visitEdge(p, x, x.getSubject());
                }
            }
        } else {
            // With a filter, one lookup in both directions is made and getOther picks the end of
            // the edge that is not p.last.
            try (CloseableIterable<EdgeInterface> xs = graph.getEdgesInTx(p.last, Direction.BOTH,
                    this.relationshipTypes)) {
                Iterator<EdgeInterface> iterator = xs.iterator();
                while (iterator.hasNext() && canContinue()) {
                    EdgeInterface x = iterator.next();
                    visitEdge(p, x, x.getOther(p.last));
                }
            }
        }
    }

    private boolean canContinue() {
        // A maxPaths of zero or less means no cap; with maxPaths 3, expansion halts once the set
        // holds 3 paths.
        return (maxPaths <= 0 || paths.size() < maxPaths)
                && (stopTime == 0 || System.currentTimeMillis() < stopTime);
    }

    private void visitEdge(Path p, EdgeInterface x, NodeInterface o) {
        // Reaching a node the other side already recorded joins p and edge x with every half that
        // side stored for that node.
        if (visitedFromDest.containsKey(o)) {
            for (List<EdgeInterface> edges : visitedFromDest.get(o)) {
                // Halves are ordered so the start side comes first: when the end side is active,
                // the stored start-side list leads, and p's edges follow x in reverse.
                List<EdgeInterface> mergedEdges = queue == queueFromStart
                        ? mergeEdges(p.edges, x, edges)
                        : mergeEdges(edges, x, p.edges);
                paths.add(mergedEdges);
            }
        } else {
            List<List<EdgeInterface>> visitedPaths = visitedFromSource.get(o);
            // A node this side has already reached is enqueued again only if the new path is no
            // longer than the first stored one. For a stored length of 2, a p of length 1 gives a
            // new path of length 2, which is kept as an equal route; a p of length 2 would give 3
            // and is dropped.
            if (visitedPaths == null || p.length() < visitedPaths.get(0).size()) {
                enqueue(queue, visitedFromSource,  new Path(p).addEdge(x, o));
            }
        }
    }

    private List<EdgeInterface> mergeEdges(List<EdgeInterface> edgesFromStart, EdgeInterface middleEdge,
                                           List<EdgeInterface> edgesFromEnd) {
        // The end-side half is walked backwards because its edges run outward from the end node;
        // for example, start half [a], middle m and end half [c, d] give [a, m, d, c].
        List<EdgeInterface> mergedEdges = new ArrayList<>(edgesFromStart);
        mergedEdges.add(middleEdge);
        for (int i = edgesFromEnd.size() - 1; i >= 0; i--) {
            EdgeInterface edge = edgesFromEnd.get(i);
            mergedEdges.add(edge);
        }
        return mergedEdges;
    }

    /**
     * Convenience class representing a path being searched. Contains the list of relationships
     * traversed so far and the last node visited.
     */
    private static class Path {
        List<EdgeInterface> edges;
        NodeInterface last;

        /**
         * Copies the edge list so that extending the copy leaves the source path, and any list
         * stored in a visited map, unchanged.
         */
        Path(Path p) {
            edges = new ArrayList<>(p.edges);
            last = p.last;
        }

        Path(NodeInterface last) {
            this.edges = new ArrayList<>();
            this.last = last;
        }

        /**
         * Changes and returns this path, so callers copy it first.
         */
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
