package com.g1.dcg.graph.query.transform;

import com.g1.dcg.stage.DataMapFactory;
import com.pb.spectrum.platform.server.common.data.DefaultDataMapFactory;

import java.util.Deque;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;

import org.apache.tinkerpop.gremlin.structure.util.CloseableIterator;

public class SplittingIterator implements CloseableIterator<Object> {
  private DataMapFactory dataMapFactory = new DefaultDataMapFactory();

  private final CloseableIterator<Object> iterator;
  private final Deque<Object> queue = new LinkedList<>();
  // The next split item, read ahead so that hasNext is false when only rows with empty lists remain.
  private static final Object NONE = new Object();
  private Object nextItem = NONE;

  public SplittingIterator(CloseableIterator<Object> iterator) {
    this.iterator = iterator;
  }

  @Override
  public boolean hasNext() {
    if (nextItem == NONE) {
      nextItem = split();
    }
    return nextItem != NONE;
  }

  /**
   * The iterated results may be maps that contain complex paths that contain one or more lists.
   * This function will "distribute these" in each map; that is, if the incoming iterator contains
   * the following:
   * <code>
   *   { ("/TheList", "1"), ("ListItem", [ 1, 2 ]) }
   * </code>
   * then this iterator will take that single item and convert it into 2 maps, like so:
   * <code>
   *   { ("/TheList", "1"), ("ListItem", 1) }
   *   { ("/TheList", "1"), ("ListItem", 2) }
   * </code>
   *
   * @return the next item in this iterator
   */
  @Override
  public Object next() {
    if (!hasNext()) {
      throw new NoSuchElementException();
    }
    Object o = nextItem;
    nextItem = NONE;
    return o;
  }

  private Object split() {
    boolean noLists;
    do {
      // The queue is filled only when empty, so the expansions of one source item are returned
      // before the next item is read. Expansion is breadth-first. Each pass splits on one list
      // key and re-queues the copies, and copies that still hold lists are split again on later
      // passes.
      if (queue.isEmpty()) {
        if (!iterator.hasNext()) {
          return NONE;
        }
        giveToQueue(iterator.next());
      }
      Object o = takeFromQueue();
      if (o instanceof Map) {
        Map<String, Object> map = (Map<String, Object>) o;
        noLists = true;
        outerloop:
        for (Iterator<Map.Entry<String, Object>> entryIterator = ((Map<String, Object>) o)
            .entrySet().iterator(); entryIterator.hasNext(); ) {
          Map.Entry<String, Object> entry = entryIterator.next();
          if (entry.getValue() instanceof List) {
            noLists = false;
            String key = entry.getKey();
            List<Object> list = (List<Object>) entry.getValue();
            // The list entry is removed before copying so that each copy gets only its single
            // item. If the list is empty, the row yields nothing and the loop takes the next
            // queued item; if the queue is then empty, the next source item is read, or the
            // iteration ends when the source has none left.
            entryIterator.remove(); // This ensures we don't copy an extra entry
            for (Object listItem : list) {
              // Each copy is a new map, so later splits do not affect its siblings.
              Map<String, Object> newMap = dataMapFactory.create(map);
              newMap.put(key, listItem);
              giveToQueue(newMap);
            }
            break outerloop;
          }
        }
        if (noLists) {
          return map;
        }
      } else {
        return o;
      }
    } while (true);
  }

  private void giveToQueue(Object o) {
    queue.addLast(o);
  }

  private Object takeFromQueue() {
    return queue.removeFirst();
  }

  @Override
  public void close() {
    iterator.close();
  }
}
