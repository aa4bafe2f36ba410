package com.g1.dcg.graph.neo4j;

import com.g1.dcg.graph.DcgNode;
import com.g1.dcg.graph.EdgeInterface;
import com.g1.dcg.graph.NodeInterface;
import com.g1.dcg.graph.util.CloseableIterable;
import com.g1.dcg.graph.util.CollectionUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;
import java.util.Queue;
import java.util.Set;
import java.util.stream.Collectors;

import org.neo4j.graphdb.Direction;
import org.neo4j.graphdb.RelationshipType;

/**
 * PathFinder implementation which finds all shortest paths between 2 or more nodes.
 */
class NeoPathFinderMultiNode implements PathFinder {
    // A set is used to ensure that duplicates are excluded.
    // Queue where shortest paths are at top.
    private final PriorityQueue<Path> pathsQueue = new PriorityQueue<>();
    private final Set<Path> pathsSet = new HashSet<>();

    private final Map<EndpointPair, Integer> pathCountByEndpointPair = new HashMap<>();
    private final Map<EndpointPair, Integer> pathLengthByEndpointPair = new HashMap<>();
    private final Set<EndpointPair> saturatedEndpointPairs = new HashSet<>();
    private final NeoGraph graph;
    private final RelationshipType[] relationshipTypes;
    private final int maxPaths;
    private final int maxPathLength;
    private final int maxEndpointPairs;
    private final long timeout;
    private final List<EndPoint> endPoints;
    private long stopTime = 0;

    private int currentEndpoint = 0;
    private int depth;

    private String reasonStopped;

    /**
     * Constructor
     *
     * @param graph                 NeoGraph
     * @param nodes                 List of scr and dest DcgNode objects
     * @param relationshipLabels    List of relationship labels to traverse
     * @param maxPaths              Maximum paths to search for
     * @param maxPathLength         Maximum length of paths to search for
     * @param timeout               Timeout (ms) for search operation. 0 to scan full graph
     */
    private NeoPathFinderMultiNode(NeoGraph graph,
                                   List<DcgNode> nodes,
                                   Collection<String> relationshipLabels,
                                   int maxPaths,
                                   int maxPathLength,
                                   long timeout) {
        this.graph = graph;
        endPoints = nodes.stream()
                .map(node -> newEndpoint(node, nodes))
                .collect(Collectors.toCollection(ArrayList::new));
        relationshipTypes = getRelationshipTypes(relationshipLabels);
        this.maxPaths = maxPaths;
        // Number of unordered pairs among the endpoints, n*(n-1)/2; for example 4 endpoints give 6
        // pairs. Once this many pairs are saturated the search stops.
        this.maxEndpointPairs = endPoints.size() * (endPoints.size() - 1) / 2;
        this.maxPathLength = maxPathLength;
        this.timeout = timeout;
    }

    private EndPoint newEndpoint(NodeInterface node, List<DcgNode> nodes) {
        List<NodeInterface> others = new ArrayList<>(nodes);
        others.remove(node);
        return new EndPoint(node, others);
    }

    private RelationshipType[] getRelationshipTypes(Collection<String> relationshipLabels) {
        if (relationshipLabels == null || relationshipLabels.isEmpty()) {
            return null;
        }
        List<RelationshipType> typeList = relationshipLabels.stream()
                .map(RelationshipType::withName)
                .collect(Collectors.toList());
        return typeList.toArray(new RelationshipType[typeList.size()]);
    }

    /**
     * Gets a PathFinder instance
     *
     * @param graph                 NeoGraph
     * @param nodeIds               List of scr and dest DcgNode Id objects
     * @param relationshipLabels    List of relationship labels to traverse
     * @param maxPaths              Maximum paths to search for
     * @param maxPathLength         Maximum length of paths to search for
     * @param timeout               Timeout (ms) for search operation. 0 to scan full graph
     * @return PathFinder for the given nodes
     */
    static PathFinder getPathFinder(NeoGraph graph,
                                    List<Object> nodeIds,
                                    Collection<String> relationshipLabels,
                                    int maxPaths,
                                    int maxPathLength,
                                    long timeout) {
        if (nodeIds.size() < 2) {
            throw new IllegalArgumentException("Must supply at least 2 entities.");
        }
        List<DcgNode> nodes = nodeIds.stream()
                .map(graph::getNode)
                .collect(Collectors.toList());
        return new NeoPathFinderMultiNode(graph, nodes, relationshipLabels, maxPaths, maxPathLength, timeout);
    }

    /**
     * Returns a String representation of the reason the algorithm stopped.
     *
     * @return Reason findShortestPaths stopped.
     */
    @Override
    public String getReasonStopped() {
        return reasonStopped;
    }

    /**
     * Executes the algorithm to find the shortest paths.
     *
     * @return A Collection containing a List of shortest paths.
     * @throws IllegalArgumentException Thrown if the user gave an invalid request.
     */
    @Override
    public Collection<List<EdgeInterface>> findShortestPaths() throws IllegalArgumentException {

        // A timeout of 0 leaves stopTime at 0, which every later check reads as "no deadline".
        stopTime = timeout == 0 ? 0 : System.currentTimeMillis() + timeout;

        depth = 0;
        // Fragments from two endpoints meet in the middle, so after a round at depth d the paths
        // joined so far can be up to 2*d edges long. That is the length compared with
        // maxPathLength.
        while (!shouldStop(depth * 2)) {

            EndPoint endPoint = endPoints.get(currentEndpoint);

            // Each endpoint is expanded in turn by one layer only. A fragment longer than the
            // current depth is left queued for the next round, which keeps all endpoints growing
            // at the same pace.
            while (!endPoint.queue.isEmpty() && canContinue(endPoint)) {

                Fragment fragment = endPoint.queue.peek();
                if (fragment.length() > depth) {
                    break;
                }
                endPoint.queue.remove();

                visitEdges(endPoint, fragment);
            }

            // Advancing first means the decrement below points currentEndpoint back at the element
            // that shifts into the removed slot.
            advanceCurrentEndpoint();
            // An endpoint is dropped once it is saturated, or once every other endpoint has been
            // reached by a path no longer than 2*depth. In that case further growth from it cannot
            // produce a shorter path.
            if (endPoint.isSaturated() || endPoint.alNodePathLengthsWithinCurrent(depth * 2)) {
                endPoints.remove(endPoint);
                currentEndpoint--;
                if (currentEndpoint < 0) {
                    currentEndpoint = 0;
                }
            }
        }

        // pathsSet and pathsQueue always hold the same paths, so removing count items from the
        // queue cannot run dry. Paths come out in ascending iteration order.
        int count = maxPaths > 0 && pathsSet.size() > maxPaths ? maxPaths : pathsSet.size();
        Collection<List<EdgeInterface>> paths = new ArrayList<>(count);
        for (int i = 0; i < count; i++) {
            paths.add(pathsQueue.remove().edges);
        }
        return paths;
    }

    /**
     * Determines whether the algorithm should stop.
     *
     * @param length Length of the current search.
     * @return True if should stop.
     */
    private boolean shouldStop(int length) {
        if (allQueuesEmpty()) {
            reasonStopped = ALL_PATHS_SEARCHED;
        } else if (maxPathLength > 0 && length > maxPathLength) {
            reasonStopped = NO_PATHS_FOUND + maxPathLength;
        } else if (saturatedEndpointPairs.size() >= maxEndpointPairs || (maxPaths > 0 && getPathCount() >= maxPaths)) {
            reasonStopped = MAX_PATHS_REACHED;
        } else if (stopTime != 0 && System.currentTimeMillis() > stopTime) {
            reasonStopped = TIMEOUT_REACHED;
        }

        return reasonStopped != null;
    }

    /**
     * Counts paths with each pair's contribution capped. The cap is 1 until every pair has at
     * least one path; after that it is the smallest per-pair count plus 1. For example, counts
     * {3,1,5} give a cap of 2 and a total of 2+1+2=5.
     */
    private int getPathCount() {
        int maxLength;
        if (pathCountByEndpointPair.size() < maxEndpointPairs) {
            maxLength = 1;
        } else {
            int minLength = Integer.MAX_VALUE;
            for (Integer length : pathCountByEndpointPair.values()) {
                if (length < minLength) {
                    minLength = length;
                }
            }
            maxLength = minLength + 1;
        }
        int total = 0;
        for (Integer length : pathCountByEndpointPair.values()) {
            total += (length > maxLength ? maxLength : length);
        }
        return total;
    }

    /**
     * Determines whether all paths have been searched.
     *
     * @return true if all paths have been searched.  false if there is another path to search.
     */
    private boolean allQueuesEmpty() {
        for (EndPoint endPoint : endPoints) {
            if (!endPoint.queue.isEmpty()) {
                return false;
            }
        }
        return true;
    }

    private void advanceCurrentEndpoint() {
        currentEndpoint++;
        if (currentEndpoint >= endPoints.size()) {
            currentEndpoint = 0;
            ++depth;
        }
    }

    /**
     * Extends the given fragment by each edge touching its last node.
     */
    private void visitEdges(EndPoint endPoint, Fragment fragment) {
        NodeInterface lastNode = fragment.last;
		// With no relationship types, outgoing and incoming edges are read separately and the far
		// node is taken from object or subject. Otherwise getOther is used with Direction.BOTH.
		if (relationshipTypes == null) {
		    // The wildcard (brute-force approach...)
            try (CloseableIterable<EdgeInterface> outgoingEdges = graph.getEdgesInTx(lastNode, null, null, false)) {
                Iterator<EdgeInterface> iterator = outgoingEdges.iterator();
                while (iterator.hasNext() && canContinue(endPoint)) {
                    EdgeInterface edge = iterator.next();
                    visitEdge(endPoint, fragment, edge, edge.getObject());
                }
            }

            try (CloseableIterable<EdgeInterface> incomingEdges = graph.getEdgesInTx(lastNode, null, null, true)) {
                Iterator<EdgeInterface> iterator = incomingEdges.iterator();
                while (iterator.hasNext() && canContinue(endPoint)) {
                    EdgeInterface edge = iterator.next();
                    visitEdge(endPoint, fragment, edge, edge.getSubject());
                }
            }
		}
		else {
            try (CloseableIterable<EdgeInterface> edges = graph.getEdgesInTx(lastNode, Direction.BOTH, relationshipTypes)) {
                Iterator<EdgeInterface> iterator = edges.iterator();
                while (iterator.hasNext() && canContinue(endPoint)) {
                    EdgeInterface edge = iterator.next();
                    NodeInterface next = edge.getOther(lastNode);
                    visitEdge(endPoint, fragment, edge, next);
                }
            }
		}
    }

    /**
     * Determines whether the search from the given endpoint may go on.
     * @return true if the search may continue.
     */
    private boolean canContinue(EndPoint node) {
        // When maxPaths is 0 or less, saturation never applies and only the deadline limits the
        // search.
        if (maxPaths <= 0) {
            return stopTime == 0 || System.currentTimeMillis() < stopTime;
        }
        else {
            boolean nodeSaturated = node.isSaturated();

            return !nodeSaturated && saturatedEndpointPairs.size() < maxEndpointPairs && (stopTime == 0 || System.currentTimeMillis() < stopTime);
        }
    }
    
    /** 
     * Treats a single edge from the current fragment.
     * @param fragment The current fragment.
     * @param edge The edge we're on.
     */
    private void visitEdge(EndPoint sourceEndPoint, Fragment fragment, EdgeInterface edge, NodeInterface nextNode) {

        Fragment newFragment = new Fragment(fragment).addEdge(edge, nextNode);

        // The fragment is discarded if this endpoint already reaches nextNode by a shorter
        // fragment.
        if (!sourceEndPoint.visit(newFragment)) {
            return;
        }

        boolean anyoneElseVisited = false;
        // Loop through other endpoints to see if the node has already been visited.
        for (EndPoint targetEndPoint: endPoints) {
            if (targetEndPoint == sourceEndPoint) {
                continue;
            }
            List<Fragment> targetFragments = targetEndPoint.visited.get(nextNode);
            if (targetFragments != null) { // this is a path.
                anyoneElseVisited = true;

                NodeInterface sourceNode = sourceEndPoint.node;
                NodeInterface targetNode = targetEndPoint.node;
                EndpointPair endpointPair = new EndpointPair(sourceNode, targetNode);

                // iteration is the number of paths already recorded for this pair; 0 means this is
                // the pair's first path.
                Integer iteration = CollectionUtils.getWithDefault(pathCountByEndpointPair, endpointPair, 0);
                boolean newPath = iteration == 0;

                int minTargetFragmentLength = getMinFragmentLength(targetFragments);
                // The source fragment and the shortest fragments from the target share nextNode,
                // so their lengths add up to the full path length.
                int pathLength = newFragment.length() + minTargetFragmentLength;
                Integer priorPathLength = pathLengthByEndpointPair.get(endpointPair);
                // Longer paths are skipped once a pair already has a known path length, so only
                // shortest-length paths are kept per pair.
                if (maxPathLength != 0 && pathLength > maxPathLength || priorPathLength != null && pathLength > priorPathLength || saturatedEndpointPairs.contains(endpointPair)) {
                    continue;
                }

                boolean pathAdded = false;
                int saturationLength = getSaturationLength();
                for (Fragment targetFragment: targetFragments) {

                    // Paths are numbered per pair as they are added. The priority queue therefore
                    // interleaves pairs, taking each pair's first path before any second path.
                    if (iteration >= saturationLength) {
                        break;
                    }

                    if (targetFragment.length() == minTargetFragmentLength) {
                        Path path = mergeEdges(iteration + 1, newFragment, targetFragment);
                        if (!pathsSet.contains(path)) {
                            pathsSet.add(path);
                            pathsQueue.add(path);
                            pathAdded = true;
                            ++iteration;
                        }
                    }
                }
                if (pathAdded) {
                    pathCountByEndpointPair.put(endpointPair, iteration);
                    if (newPath) {
                        // The length is recorded only with a pair's first path. Later paths for
                        // the pair are limited to that length by the check above.
                        pathLengthByEndpointPair.put(endpointPair, pathLength);
                        sourceEndPoint.setPathLengthToNode(targetNode, pathLength);
                        targetEndPoint.setPathLengthToNode(sourceNode, pathLength);
                    }
                    if (iteration >= saturationLength) {
                        addSaturatedEndpoint(endpointPair, sourceEndPoint, targetEndPoint);
                    }
                }
            }
        }
        // Fragments that reached another endpoint's territory are not expanded further. Only
        // fragments that met no one stay in the queue.
        if (!anyoneElseVisited) {
            sourceEndPoint.enqueue(newFragment);
        }
    }

    private void addSaturatedEndpoint(EndpointPair endpointPair, EndPoint sourceEndPoint, EndPoint targetEndPoint) {
        if (!saturatedEndpointPairs.contains(endpointPair)) {
            saturatedEndpointPairs.add(endpointPair);
            sourceEndPoint.addSaturatedEndpoint();
            targetEndPoint.addSaturatedEndpoint();
        }
    }

    private int getMinFragmentLength(List<Fragment> fragments) {
        int minFragmentLength = Integer.MAX_VALUE;
        for (Fragment fragment : fragments) {
            minFragmentLength = minFragmentLength < fragment.length() ? minFragmentLength : fragment.length();
        }
        return minFragmentLength;
    }

    /**
     * Merge 2 lists of edges into a single list and return the result.
     * @param edgesFromSource fragment grown from the source endpoint
     * @param edgesFromTarget fragment grown from the target endpoint
     * @return the merged path
     */
    private Path mergeEdges(int iteration, Fragment edgesFromSource, Fragment edgesFromTarget) {
        List<EdgeInterface> mergedEdges = new ArrayList<>(edgesFromSource.edges);
        // The target fragment runs from the target outward, so its edges are appended in reverse
        // to continue from the meeting node.
        for (int i = edgesFromTarget.edges.size() - 1; i >= 0; --i) {
            final EdgeInterface edge = edgesFromTarget.edges.get(i);
            mergedEdges.add(edge);
        }
        // Orienting every path from the lower stpId to the higher makes the same path found from
        // either side compare equal in pathsSet.
        if (!nodesAreInAscendingOrder(edgesFromSource.first, edgesFromTarget.first)) {
            Collections.reverse(mergedEdges);
        }
        return new Path(mergedEdges, iteration);
    }

    /**
     * Determines if the 2 provided nodes are in ascending order based on id value.
     * @param node1 first node
     * @param node2 second node
     * @return true if node1 comes before node2
     */
    private static boolean nodesAreInAscendingOrder(NodeInterface node1, NodeInterface node2) {
        int comparison = node1.getStpId().compareTo(node2.getStpId());
        if (comparison < 0 ) {
            return true;
        } else if (comparison > 0) {
            return false;
        }
        // should never get here
        throw new IllegalArgumentException("Entity pair must not be identical: " + node1);
    }

    /**
     * Calculate the iteration at which we abandon the current direction and move to the next direction if there is one.
     * @return number of paths after which an endpoint pair counts as saturated
     */
    private int getSaturationLength() {
        // The path budget is split across the pairs: each newly saturated pair lowers the limit
        // for the rest. For example, maxPaths 12 with 2 saturated pairs gives 4.
        return maxPaths == 0 ? Integer.MAX_VALUE : maxPaths / (saturatedEndpointPairs.size() + 1);
    }
    
    
    /**
     * A class for storing a path and its iteration number, which is used for ordering.
     */
    private static class Path implements Comparable<Path> {
        /**
         * Equality and hash use only the edges, so duplicate paths are detected regardless of
         * iteration. Ordering uses only iteration.
         */
        List<EdgeInterface> edges;
        int iteration;

        Path(List<EdgeInterface> edges, int iteration) {
            this.edges = edges;
            this.iteration = iteration;
        }
        @Override
        public int compareTo(Path o) {
            return Integer.compare(iteration, o.iteration);
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            if (o == null || getClass() != o.getClass()) {
                return false;
            }
            Path path = (Path) o;
            return edges.equals(path.edges);
        }
        @Override
        public int hashCode() {
            return edges.hashCode();
        }

        @Override
        public String toString() {
            return "" + iteration + ") " + edges;
        }
    }
    
    /**
     * A fragment of a path grown from one endpoint. Fragments from different endpoints
     * meet up to create a full solution (the path).
     */
    private static class Fragment {
        List<EdgeInterface> edges;
        NodeInterface first;
        NodeInterface last;
        /**
         * Copy constructor.
         * @param fragment fragment to copy
         */
        Fragment(Fragment fragment) {
            this.edges = new ArrayList<>(fragment.edges);
            this.first = fragment.first;
            this.last = fragment.last;
        }
        
        /**
         * Initialising constructor for a <tt>Fragment</tt>.
         * @param initial initial node scr or dest 
         */
        Fragment(NodeInterface initial) {
            this.edges = new ArrayList<>();
            first = initial;
            last = initial;
        }
        /**
         * Adds an edge to the <tt>Fragment</tt>'s contents.
         * @param edge edge to add
         * @param next node on other end of the edge
         * @return Fragment
         */
        Fragment addEdge(EdgeInterface edge,NodeInterface next) {
            this.edges.add(edge);
           last=next;
            return this;
        }
        int length() {
            return edges.size();
        }
        public String toString() {
            return  edges.toString() + "=>" + last;
        }
    }
    
    /**
     * Represents one of the endpoints of a path.  This holds the queue for searching from that one endpoint.
     */
    private static class EndPoint {
        // The endpoint node that we're traversing the graph from
        NodeInterface node;
        // List of other endpoints that we're finding the paths to this endpoint
        List<NodeInterface> others;
        // Queue of fragments still to be extended from this endpoint
        Queue<Fragment> queue = new LinkedList<>();
        // Map of nodes reached to the shortest fragments reaching them
        Map<NodeInterface, List<Fragment>> visited = new HashMap<>();
        // The number of endpoints which are saturated (i.e. already max number of paths found with another endpoint)
        int saturatedEndpoints = 0;
        // The lengths of paths found from this endpoint to all others if available
        Map<NodeInterface, Integer> pathLengthByNode = new HashMap<>();

        private int otherNodesCount;

        /**
         * Convenience constructor for creating EndPoint
         * @param node          The endpoint node that we're traversing the graph from
         * @param others List   List of other endpoints that we're finding the paths to this endpoint
         */
        EndPoint(NodeInterface node, List<NodeInterface> others) {
            this.node = node;
            this.others = others;
            this.otherNodesCount = others.size();
            init(new Fragment(node));
        }

        /**
         * Initialisation
         * @param fragment the initial fragment
         */
        private void init(Fragment fragment) {
            visit(fragment);
            enqueue(fragment);
        }

        /**
         * Flag visit to be able to determine if/when paths intercept each other.
         * @param fragment fragment reaching its last node
         * @return true if the fragment is no longer than those already reaching that node.
         */
        boolean visit(Fragment fragment) {
            List<Fragment> lists = visited.get(fragment.last);
            boolean newPath;
            if (lists == null) {
                visited.put(fragment.last, lists = new ArrayList<>());
                newPath = true;
            }
            else {
                // Fragments of equal shortest length are all kept, so ties lead to several paths.
                // The list's first entry always has the minimal length.
                newPath = fragment.length() <= lists.get(0).length();
            }
            if (newPath) {
                lists.add(fragment);
            }
            return newPath;
        }

        void enqueue(Fragment fragment) {
            queue.add(fragment);
        }

        boolean isSaturated() {
            return saturatedEndpoints >= otherNodesCount;
        }

        boolean alNodePathLengthsWithinCurrent(int currentLength) {
            int maxLength = 0;
            // Until paths to every other endpoint are known, the maximum is treated as unbounded
            // and the endpoint is never reported as finished.
            if (pathLengthByNode.size() < otherNodesCount) {
                maxLength = Integer.MAX_VALUE;
            }
            else {
                for (Integer length : pathLengthByNode.values()) {
                    maxLength = length > maxLength ? length : maxLength;
                }
            }
            return maxLength <= currentLength;
        }

        void setPathLengthToNode(NodeInterface targetNode, int pathLength) {
            pathLengthByNode.put(targetNode, pathLength);
        }

        void addSaturatedEndpoint() {
            ++saturatedEndpoints;
        }

        @Override
        public String toString() {
            return "" + node + " size=" + queue.size();
        }
    }

    /**
     * Key class for keying pairs of endpoints in maps for flagging if a pair is complete, i.e. already found max number of paths.
     */
    private static class EndpointPair {
        final NodeInterface source;
        final NodeInterface target;

        public String toString() {
            return "" + this.source + "->" + this.target;
        }

        /**
         * Node order is normalised so (a,b) and (b,a) produce the same key.
         */
        EndpointPair(NodeInterface node1, NodeInterface node2) {
            if (nodesAreInAscendingOrder(node1, node2)) {
                this.source = node1;
                this.target = node2;
            }
            else {
                this.source = node2;
                this.target = node1;
            }
        }
        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            if (o == null || getClass() != o.getClass()) {
                return false;
            }
            EndpointPair that = (EndpointPair) o;
            return source.equals(that.source) && target.equals(that.target);
        }
        @Override
        public int hashCode() {
            return 31 * source.hashCode() + target.hashCode();
        }
    }
}
