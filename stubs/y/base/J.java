/*
 * Stand-in for the graph-algorithm library's data provider (y.base.J): a value per key, such as
 * the cost of each edge.
 */
package y.base;

public interface J {

    Object get(Object key);

    int getInt(Object key);

    double getDouble(Object key);

    boolean getBool(Object key);
}
