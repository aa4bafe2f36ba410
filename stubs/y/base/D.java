/*
 * Stand-in for the graph-algorithm library's graph (y.base.D): nodes and directed edges, each
 * numbered from 0 in the order it was made.
 */
package y.base;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public class D {

    private final List<Node> nodes = new ArrayList<>();

    private final List<Edge> edges = new ArrayList<>();

    /**
     * Makes a node.
     */
    public Node G() {
        Node node = new Node(nodes.size());
        nodes.add(node);
        return node;
    }

    /**
     * Makes an edge from source to target.
     */
    public Edge A(Node source, Node target) {
        Edge edge = new Edge(edges.size(), source, target);
        edges.add(edge);
        return edge;
    }

    /**
     * Counts the nodes.
     */
    public int F() {
        return nodes.size();
    }

    /**
     * Makes a map from this graph's nodes to doubles.
     */
    public H S() {
        return new H();
    }

    /**
     * Iterates the nodes in index order.
     */
    public Iterator<Node> B() {
        return Collections.unmodifiableList(nodes).iterator();
    }

    /**
     * The edges in index order, for the algorithms.
     */
    public List<Edge> edges() {
        return Collections.unmodifiableList(edges);
    }
}
