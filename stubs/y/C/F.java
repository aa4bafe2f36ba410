/*
 * Stand-in for the graph-algorithm library's shortest paths (y.C.F): all-pairs distances, by
 * Dijkstra's algorithm from every node (edge costs are not negative).
 */
package y.C;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.PriorityQueue;

import y.base.D;
import y.base.Edge;

public class F {

    private F() {
    }

    /**
     * Fills distances[i][j] with the cost of a cheapest path from node i to node j, where an edge
     * costs costs[its index] and an undirected graph follows edges both ways; a node that can't be
     * reached gets Double.POSITIVE_INFINITY.
     */
    public static void A(D graph, boolean directed, double[] costs, double[][] distances) {
        int nodeCount = graph.F();
        // steps.get(v) holds {edge index, node reached} for every edge leaving v
        List<List<int[]>> steps = new ArrayList<>();
        for (int i = 0; i < nodeCount; i++) {
            steps.add(new ArrayList<>());
        }
        for (Edge edge : graph.edges()) {
            steps.get(edge.source().index()).add(new int[] {edge.index(), edge.target().index()});
            if (!directed) {
                steps.get(edge.target().index()).add(new int[] {edge.index(), edge.source().index()});
            }
        }

        for (int source = 0; source < nodeCount; source++) {
            double[] row = distances[source];
            Arrays.fill(row, Double.POSITIVE_INFINITY);
            row[source] = 0.0D;
            boolean[] done = new boolean[nodeCount];
            PriorityQueue<double[]> queue = new PriorityQueue<>(Comparator.comparingDouble(entry -> entry[0]));
            queue.add(new double[] {0.0D, source});
            while (!queue.isEmpty()) {
                int node = (int) queue.poll()[1];
                if (done[node]) {
                    continue;
                }
                done[node] = true;
                for (int[] step : steps.get(node)) {
                    double distance = row[node] + costs[step[0]];
                    if (distance < row[step[1]]) {
                        row[step[1]] = distance;
                        queue.add(new double[] {distance, step[1]});
                    }
                }
            }
        }
    }
}
