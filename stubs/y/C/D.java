/*
 * Stand-in for the graph-algorithm library's centrality (y.C.D): betweenness of every node by
 * Brandes' algorithm, over shortest paths by edge count or, given edge costs, by cost.
 */
package y.C;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.PriorityQueue;
import java.util.Queue;

import y.base.Edge;
import y.base.H;
import y.base.J;
import y.base.Node;

public class D {

    private D() {
    }

    /**
     * Puts into nodeMap, for every node v, the sum over all ordered pairs (s, t) of other nodes of
     * the share of shortest s-t paths that pass through v; an undirected graph follows edges both
     * ways, so there each pair counts once from each end. With costs null every edge counts 1
     * (breadth-first search), else an edge costs costs.getDouble(edge), which is not negative.
     */
    public static void C(y.base.D graph, H nodeMap, boolean directed, J costs) {
        int nodeCount = graph.F();
        List<Edge> edges = graph.edges();
        // steps.get(v) holds {edge index, node reached} for every edge leaving v
        List<List<int[]>> steps = new ArrayList<>();
        List<List<Integer>> predecessors = new ArrayList<>();
        for (int i = 0; i < nodeCount; i++) {
            steps.add(new ArrayList<>());
            predecessors.add(new ArrayList<>());
        }
        for (Edge edge : edges) {
            steps.get(edge.source().index()).add(new int[] {edge.index(), edge.target().index()});
            if (!directed) {
                steps.get(edge.target().index()).add(new int[] {edge.index(), edge.source().index()});
            }
        }

        double[] centrality = new double[nodeCount];
        double[] distance = new double[nodeCount];
        double[] pathCount = new double[nodeCount];
        double[] dependency = new double[nodeCount];
        boolean[] done = new boolean[nodeCount];
        int[] order = new int[nodeCount];

        for (int source = 0; source < nodeCount; source++) {
            Arrays.fill(distance, Double.POSITIVE_INFINITY);
            Arrays.fill(pathCount, 0.0D);
            Arrays.fill(dependency, 0.0D);
            Arrays.fill(done, false);
            for (List<Integer> list : predecessors) {
                list.clear();
            }
            distance[source] = 0.0D;
            pathCount[source] = 1.0D;
            int reached = 0;

            // Without costs a first-in first-out queue already takes the nodes by distance.
            Queue<double[]> queue = costs == null ? new ArrayDeque<>()
                    : new PriorityQueue<>(Comparator.comparingDouble(entry -> entry[0]));
            queue.add(new double[] {0.0D, source});
            while (!queue.isEmpty()) {
                int node = (int) queue.poll()[1];
                if (done[node]) {
                    continue;
                }
                done[node] = true;
                order[reached++] = node;
                for (int[] step : steps.get(node)) {
                    int next = step[1];
                    if (done[next]) {
                        continue;
                    }
                    double length = distance[node] + (costs == null ? 1.0D : costs.getDouble(edges.get(step[0])));
                    if (!(length < Double.POSITIVE_INFINITY)) {
                        continue;
                    }
                    if (length < distance[next]) {
                        distance[next] = length;
                        pathCount[next] = pathCount[node];
                        predecessors.get(next).clear();
                        predecessors.get(next).add(node);
                        queue.add(new double[] {length, next});
                    } else if (length == distance[next]) {
                        pathCount[next] += pathCount[node];
                        predecessors.get(next).add(node);
                    }
                }
            }

            // Farthest first, each node hands its dependency back to its predecessors.
            for (int i = reached - 1; i >= 0; i--) {
                int node = order[i];
                for (int predecessor : predecessors.get(node)) {
                    dependency[predecessor] += pathCount[predecessor] / pathCount[node] * (1.0D + dependency[node]);
                }
                if (node != source) {
                    centrality[node] += dependency[node];
                }
            }
        }

        for (Iterator<Node> iterator = graph.B(); iterator.hasNext();) {
            Node node = iterator.next();
            nodeMap.A(node, centrality[node.index()]);
        }
    }
}
