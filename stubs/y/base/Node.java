/*
 * Stand-in for the graph-algorithm library's node (y.base.Node): a node of a y.base.D graph.
 */
package y.base;

public class Node {

    private final int index;

    Node(int index) {
        this.index = index;
    }

    /**
     * The node's number in its graph, from 0 in the order the nodes were made.
     */
    public int index() {
        return index;
    }
}
