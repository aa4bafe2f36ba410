/*
 * Turns a stream of query results into aggregated results when those results are maps, and passes
 * other results through unchanged. newInstance peeks at the first item to choose the route. Maps
 * go through SchemaTrackingIterator, which registers each key it meets in a root Level. They then
 * go through an AggregatingIterable built on that same root, and finally through EmptyMapFilter.
 * The instance methods only delegate to the combined iterator.
 */
package com.g1.dcg.graph.query.transform;

import com.g1.dcg.graph.tinkerpop.CloseableIteratorImpl;
import com.g1.dcg.graph.tinkerpop.ConvertingCloseableIterator;
import com.g1.dcg.stage.DataMapFactory;
import com.pb.spectrum.common.aggregator.AggregatingIterable;
import com.pb.spectrum.common.aggregator.Level;
import com.pb.spectrum.platform.server.common.data.DefaultDataMapFactory;

import java.util.Map;

import org.apache.tinkerpop.gremlin.structure.util.CloseableIterator;

public class AggregatingIterator implements CloseableIterator<Object> {
  private DataMapFactory dataMapFactory = new DefaultDataMapFactory();

  private final CloseableIterator<Object> iterator;

  private AggregatingIterator(CloseableIterator<Map> iterator, Level rootLevel) {
    AggregatingIterable aggregatingIterable =
        new AggregatingIterable(dataMapFactory, iterator, rootLevel);
    this.iterator = new CloseableIteratorImpl<>(iterator, aggregatingIterable.iterator());
  }

  @Override
  public boolean hasNext() {
    return iterator.hasNext();
  }

  @Override
  public Object next() {
    return iterator.next();
  }

  @Override
  public void close() {
    iterator.close();
  }

  public static CloseableIterator<Object> newInstance(CloseableIterator<Object> iterator) {
    // One root Level is shared by the schema tracker and the aggregator, so keys first seen in
    // later rows are added to the tree the aggregator was given.
    Level root = new Level(true);
    if (iterator.hasNext()) {
      PeekingIterator<Object> peekingIterator = new PeekingIterator<>(iterator);
      Object o = peekingIterator.peek();
      if (o instanceof Map<?, ?>) {
        CloseableIterator<Map> schemaTrackingIterator =
            new SchemaTrackingIterator(root, peekingIterator);
        AggregatingIterator aggregatingIterator = new AggregatingIterator(schemaTrackingIterator, root);
        // Empty lists and maps left in the aggregated results are removed
        return new ConvertingCloseableIterator<>(aggregatingIterator, new EmptyMapFilter());
      } else {
        // If not a Map, nothing needs aggregation
        return peekingIterator;
      }
    } else {
      // If nothing in the iterator, no need to aggregate
      return iterator;
    }
  }
}
