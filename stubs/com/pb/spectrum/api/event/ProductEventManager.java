/*
 * Stand-in for the host platform's event service. Events go to every server of the cluster, which
 * here is this one: an event is delivered to the listeners registered in this process for its
 * class (or a superclass of it). dispatch delivers on another thread, as a message from the
 * cluster would arrive; dispatchSynch delivers on the caller's thread before it returns.
 */
package com.pb.spectrum.api.event;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ProductEventManager {

    private static final Log log = LogFactory.getLog(ProductEventManager.class);

    private final Map<Class<?>, List<ProductEventListener>> listeners = new ConcurrentHashMap<>();
    private final ExecutorService deliveryThreads = Executors.newCachedThreadPool(runnable -> {
        Thread thread = new Thread(runnable, "product-event-delivery");
        thread.setDaemon(true);
        return thread;
    });

    public void registerListener(Class<? extends Serializable> eventType, ProductEventListener listener) {
        listeners.computeIfAbsent(eventType, type -> new CopyOnWriteArrayList<>()).add(listener);
    }

    /**
     * Delivers the event without waiting for the listeners; their failures are logged.
     */
    public void dispatch(Serializable event) throws IOException {
        List<ProductEventListener> targets = listenersOf(event);
        deliveryThreads.execute(() -> {
            for (ProductEventListener listener : targets) {
                try {
                    listener.handleEvent(event);
                } catch (RuntimeException e) {
                    log.error("Listener failed on event " + event, e);
                }
            }
        });
    }

    /**
     * Delivers the event to every listener before returning; a listener's failure is reported
     * once all have had the event.
     */
    public void dispatchSynch(Serializable event) throws ProductEventException {
        ProductEventException failure = null;
        for (ProductEventListener listener : listenersOf(event)) {
            try {
                listener.handleEvent(event);
            } catch (RuntimeException e) {
                if (failure == null) {
                    failure = new ProductEventException("Listener failed on event " + event + ": " + e.getMessage(), e);
                } else {
                    failure.addSuppressed(e);
                }
            }
        }
        if (failure != null) {
            throw failure;
        }
    }

    private List<ProductEventListener> listenersOf(Serializable event) {
        List<ProductEventListener> targets = new ArrayList<>();
        for (Map.Entry<Class<?>, List<ProductEventListener>> entry : listeners.entrySet()) {
            if (entry.getKey().isInstance(event)) {
                for (ProductEventListener listener : entry.getValue()) {
                    if (!targets.contains(listener)) {
                        targets.add(listener);
                    }
                }
            }
        }
        return targets;
    }
}
