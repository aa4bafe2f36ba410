/*
 * Base for the events that tell servers to act on a named model. It holds the model name and the
 * originator's protocol, address and port, and builds HTTP URLs on the originator's streams path
 * from them. The event type sent back in finish reports is the runtime class's simple name.
 */
package com.g1.dcg.graph.dispatch;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public abstract class ModelEvent implements Serializable {
    public String modelName;
    public String protocol;
    public String originatingIp;
    public String originatingPort;

    public String getModelEventType() {
        return getClass().getSimpleName();
    }

    public String getFinishedUrl(String serverId) {
        String encodedModelName;
        String encodedModelEventType;
        String encodedId;
        try {
            encodedModelName = URLEncoder.encode(modelName, "UTF-8");
            encodedModelEventType = URLEncoder.encode(getModelEventType(), "UTF-8");
            encodedId = URLEncoder.encode(serverId, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e);
        }

        return getStreamsPath() + "finishedEvent/" + encodedModelName + '/' + encodedModelEventType + '/' + encodedId;
    }

    protected String getStreamsPath() {
        return protocol + "://" + originatingIp + ':' + originatingPort + "/managers/NetworkAnalysisRuntime/streams/";
    }

    @Override
    public int hashCode() {
        // Identity covers origin address, port and model name but not protocol; equals below
        // checks the same fields plus an exact class match.
        int result = originatingIp != null ? originatingIp.hashCode() : 0;
        result = 31 * result + (originatingPort != null ? originatingPort.hashCode() : 0);
        result = 31 * result + (modelName != null ? modelName.hashCode() : 0);
        return result;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        ModelEvent that = (ModelEvent) o;

        if (originatingIp != null ? !originatingIp.equals(that.originatingIp) : that.originatingIp != null)
            return false;
        if (originatingPort != null ? !originatingPort.equals(that.originatingPort) : that.originatingPort != null)
            return false;
        return modelName != null ? modelName.equals(that.modelName) : that.modelName == null;

    }
}
