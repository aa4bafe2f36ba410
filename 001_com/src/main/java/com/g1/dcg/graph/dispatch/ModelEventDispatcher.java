/*
 * Runs one model event at a time per model name and waits for the cluster's servers to report
 * back. The originator registers a status in activeModels, hands the event to the product event
 * manager, then blocks until every server reports or one reports a failure. Each server's result
 * arrives through returnEventResults, either directly or through an HTTP POST to the originator's
 * finish URL, and ends in serverFinishedModelEvent. Once registration succeeds, the entry is
 * removed in a finally step, and a recorded failure becomes a GraphException. setPlatformInfo must
 * run before any origin check, since those checks read its fields.
 */
package com.g1.dcg.graph.dispatch;

import com.g1.dcg.graph.GraphEngineFactory;
import com.g1.dcg.graph.GraphException;
import com.g1.dcg.graph.util.ExceptionUtil;
import com.pb.spectrum.api.event.ProductEventManager;
import com.pb.spectrum.api.http.Entity;
import com.pb.spectrum.api.http.HttpClient;
import com.pb.spectrum.api.http.HttpClientException;
import com.pb.spectrum.api.http.HttpClientFactory;
import com.pb.spectrum.api.http.Request;
import com.pb.spectrum.api.http.Response;
import com.pb.spectrum.api.security.ProductSecurityManager;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ModelEventDispatcher {
    private static final Log log = LogFactory.getLog(ModelEventDispatcher.class);

    private ProductEventManager productEventManager;
    private HttpClientFactory httpClientFactory;
    private ProductSecurityManager productSecurityManager;
    private String originatingInstanceId;
    private String originatingIp;
    private String originatingPort;

    /**
     * The map is keyed by model name alone, so a second event of any type for a model already in
     * progress is refused. Access is guarded by synchronizing on the map itself.
     */
    private final Map<String, ModelEventStatus> activeModels = new HashMap<>();

    public void setProductEventManager(ProductEventManager productEventManager) {
        this.productEventManager = productEventManager;
    }

    public void setHttpClientFactory(HttpClientFactory httpClientFactory) {
        this.httpClientFactory = httpClientFactory;
    }

    public void setProductSecurityManager(ProductSecurityManager psm) {
        this.productSecurityManager = psm;
    }

    public void setPlatformInfo(String originatingInstanceId, String originatingIp, String originatingPort) {
        this.originatingInstanceId = originatingInstanceId;
        this.originatingIp = originatingIp;
        this.originatingPort = originatingPort;
    }

    /**
     * Compares only address and port, unlike the private overload, which compares instance ids.
     */
    public boolean isOriginatorThisInstance(ModelEvent modelEvent) {
        return originatingIp.equals(modelEvent.originatingIp) && originatingPort.equals(modelEvent.originatingPort);
    }

    private boolean isOriginatorThisInstance(String otherInstanceId) {
        return originatingInstanceId.equals(otherInstanceId);
    }

    public void dispatchModelEvent(ModelEvent modelEvent, Long timeoutInMilliseconds) {
        // Zero means no limit: a null timeout makes ModelEventStatus wait on its latch without a
        // deadline.
        if (timeoutInMilliseconds.longValue() == 0) {
            timeoutInMilliseconds = null;
        }
        // This runs outside the try, so a refusal because the model is busy propagates without
        // removing the other event's entry.
        registerNewModelEvent(modelEvent, timeoutInMilliseconds);

        GraphException exception = null;
        try {
            log.info("Thread " + Thread.currentThread().getName() + ' ' + Thread.currentThread().getId() +
                " Dispatching event: " + modelEvent);
            productEventManager.dispatch(modelEvent);

            if (GraphEngineFactory.HUB_SERVERS_PER_CLUSTER > 1) {
                log.info("Waiting for other servers to complete event: " + modelEvent);
            }
            // Blocks until all HUB_SERVERS_PER_CLUSTER servers count down, one reports a failure,
            // or the timeout passes.
            awaitForEventCompletion(modelEvent);

        } catch (IOException | RuntimeException e) {
            exception = new GraphException("Exception dispatching event: " + modelEvent + ": " + ExceptionUtil.getMessage(e), e);

        } finally {
            // Removal has to happen even on failure; otherwise the model name would stay
            // registered and every later event for it would be refused.
            try {
                completeModelEvent(modelEvent);
            } catch (RuntimeException e) {
                // The dispatch failure takes precedence, and a completion failure is attached as
                // suppressed, so neither is lost.
                if (null == exception) {
                    exception = new GraphException("Exception completing event: " + modelEvent + ": " + ExceptionUtil.getMessage(e), e);
                } else {
                    exception.addSuppressed(e);
                }
            } finally {
                log.info("Completed event: " + modelEvent);
            }
        }

        if (null != exception) {
            throw exception;
        }
    }

    private void registerNewModelEvent(ModelEvent modelEvent, Long timeoutInMilliseconds) {
        synchronized (activeModels) {
            String modelName = modelEvent.modelName;
            if (activeModels.containsKey(modelName)) {
                throw new IllegalStateException("Model is already registered for " + modelEvent.getClass().getSimpleName() + " event: " + modelName);
            }

            activeModels.put(modelName, new ModelEventStatus(modelEvent, timeoutInMilliseconds));
        }
    }

    private void awaitForEventCompletion(ModelEvent modelEvent) {
        String modelName = modelEvent.modelName;
        ModelEventStatus eventStatus = getModelEventStatus(modelName);
        checkEventCompatibility(modelEvent.modelName, modelEvent.getModelEventType(), eventStatus);

        try {
            eventStatus.await();
        } catch (InterruptedException e) {
            // Restores the interrupt flag before converting to an unchecked exception, which
            // dispatchModelEvent then wraps in a GraphException.
            Thread.currentThread().interrupt();
            throw new RuntimeException("Interrupted while awaiting event completion: " + modelName);
        }
    }

    private ModelEventStatus getModelEventStatus(String modelName) {
        ModelEventStatus status;
        synchronized (activeModels) {
            status = activeModels.get(modelName);
        }
        return status;
    }

    /**
     * Entry point for one server's result. A non-empty exceptionMessage marks that server as
     * failed, and whether the reporter is this instance is decided by instance id.
     */
    public void serverFinishedModelEvent(String modelName, String modelEventType, String finishingServerId, String exceptionMessage) {
        ModelEventStatus eventStatus = getModelEventStatus(modelName);
        // Throws if no event is registered for the model or its type differs, for example a
        // StopModelEvent report arriving while an OpenModelEvent is pending.
        checkEventCompatibility(modelName, modelEventType, eventStatus);

        eventStatus.countDown(isOriginatorThisInstance(finishingServerId), finishingServerId, exceptionMessage);
    }

    private void completeModelEvent(ModelEvent modelEvent) {
        ModelEventStatus eventStatus;
        synchronized (activeModels) {
            eventStatus = activeModels.remove(modelEvent.modelName);
        }
        checkEventCompatibility(modelEvent.modelName, modelEvent.getModelEventType(), eventStatus);
        // Only the first failure message is reported, even though failures counts every one.
        if (eventStatus.failures > 0) {
            throw new GraphException(eventStatus.getExceptionMessage());
        }
    }

    private void checkEventCompatibility(String modelName, String modelEventType, ModelEventStatus eventStatus) {
        if (eventStatus == null) {
            throw new IllegalStateException("Model is not registered for " + modelEventType + " event: " + modelName);
        }
        if (!eventStatus.modelEvent.getModelEventType().equals(modelEventType)) {
            throw new IllegalStateException(modelName + " model is registered for " + eventStatus.modelEvent.getModelEventType() +
                " event; expected: " + modelEventType);
        }
    }

    public void checkEvent(ModelEvent event) {
        // Outside high-availability mode, only events from this instance's own address and port
        // are accepted.
        if (!GraphEngineFactory.HA_MODE) {
            if (!isOriginatorThisInstance(event)) {
                String message = "Not in High-Availability mode. Check hub.properties file. Received event from " +
                    event.originatingIp + ':' + event.originatingPort + ": " + event.getClass().getName();
                log.warn(message);
                throw new RuntimeException(message);
            }
        }
    }

    /**
     * Reports a server's outcome for an event: locally when the event came from this address and
     * port, otherwise over HTTP to the originator.
     */
    public void returnEventResults(ModelEvent modelEvent, String platformInstanceId, String exceptionMessage) {
        if (isOriginatorThisInstance(modelEvent)) {
            serverFinishedModelEvent(modelEvent.modelName, modelEvent.getModelEventType(), platformInstanceId, exceptionMessage);

        } else {
            String finishUrl = modelEvent.getFinishedUrl(platformInstanceId);
            try {
                // The body carries the failure message, or an empty string when there is none;
                // countDown treats an empty message as success.
                Request request = new Request(finishUrl, exceptionMessage != null ? exceptionMessage : "");
                request.addHeader("content-type", "text/plain; charset=utf-8");
                if (exceptionMessage != null) {
                    log.warn("Posting exception message: " + exceptionMessage);
                }

                HttpClient httpClient = httpClientFactory.create();
                Response response = httpClient.post(request);
                // Must read input stream to release connection
                Entity entity = response.getEntity();
                if (entity != null) {
                    try (InputStream inputStream = entity.getContent()) {
                        while (inputStream.read() != -1) {
                        }
                    }
                }
            } catch (HttpClientException e) {
                throw new RuntimeException("Exception posting request (" + finishUrl + "): " + ExceptionUtil.getMessage(e), e);

            } catch (IOException e) {
                throw new RuntimeException("Exception finishing model event (" + finishUrl + "): " + ExceptionUtil.getMessage(e), e);
            }
        }
    }

    /**
     * Streams model data for an import in progress and refuses unless the model's pending event is
     * an ImportModelEvent. Copying keeps pushing the waiting originator's deadline forward.
     */
    public void copyStream(String modelName, InputStream is, OutputStream os) throws IOException {
        ModelEventStatus eventStatus = getModelEventStatus(modelName);
        checkEventCompatibility(modelName, ImportModelEvent.class.getSimpleName(), eventStatus);

        StreamUtil.copyStreamUpdatingStatus(is, os, eventStatus);
    }
}
