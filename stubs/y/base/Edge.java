/*
 * Stand-in for the graph-algorithm library's edge (y.base.Edge): a directed edge of a y.base.D
 * graph.
 */
package y.base;

public class Edge {

    private final int index;

    private final Node source;

    private final Node target;

    Edge(int index, Node source, Node target) {
        this.index = index;
        this.source = source;
        this.target = target;
    }

    /**
     * The edge's number in its graph, from 0 in the order the edges were made.
     */
    public int index() {
        return index;
    }

    public Node source() {
        return source;
    }

    public Node target() {
        return target;
    }
}
