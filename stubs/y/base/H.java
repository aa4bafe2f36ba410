/*
 * Stand-in for the graph-algorithm library's node map (y.base.H): a double value per node, 0 until
 * set.
 */
package y.base;

import java.util.HashMap;
import java.util.Map;

public class H {

    private final Map<Object, Double> values = new HashMap<>();

    H() {
    }

    /**
     * Sets the node's value.
     */
    public void A(Object node, double value) {
        values.put(node, value);
    }

    public double getDouble(Object node) {
        Double value = values.get(node);
        return value == null ? 0.0D : value;
    }
}
