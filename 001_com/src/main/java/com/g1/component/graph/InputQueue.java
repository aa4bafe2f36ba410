/*
 * Buffers records in memory and replays them through the InputPort read interface. read hands out
 * records in insertion order and returns null once the read index reaches the end.
 */
package com.g1.component.graph;

import com.g1.dcg.stage.DataMap;
import com.g1.dcg.stage.InputPort;

import java.util.ArrayList;
import java.util.List;

class InputQueue implements InputPort {
    private final List<DataMap> queue;
    private int readIndex = 0;

    public InputQueue(int size) {
        this.queue = new ArrayList<DataMap>(size);
    }

    @Override
    public DataMap read() {
        if (readIndex == queue.size()) {
            return null;
        }
        return queue.get(readIndex++);
    }

    void add(DataMap dataMap) {
        queue.add(dataMap);
    }

    int size() {
        return queue.size();
    }

    int getReadIndex() {
        return readIndex;
    }

    /**
     * Moving the index back, for example to 0, makes read return earlier records again.
     */
    void setReadIndex(int newIndex) {
        this.readIndex = newIndex;
    }

    /**
     * The records added from the given index on, as a view of the queue.
     */
    List<DataMap> recordsFrom(int index) {
        // The view follows the backing list; adding to or clearing the queue afterwards
        // invalidates it.
        return queue.subList(index, queue.size());
    }

    void clear() {
        queue.clear();
        readIndex = 0;
    }

    public boolean isEmpty() {
        return queue.isEmpty();
    }
}
