/*
 * Turns generic edge identifiers into DCG-specific ones and builds DcgEdge objects from them.
 * Every constructor first runs newDcgEdgeIdentifier, which sets the endpoints and id and gives the
 * edge an empty property map. Each constructor then fills that map from its own input. The
 * endpoints are always wrapped as DcgNodeIdentifier, which lets asDcgEdge cast them when it builds
 * the edge.
 */
package com.g1.dcg.graph.operations;

import com.g1.dcg.graph.DcgEdge;
import com.g1.dcg.graph.EdgeInterface;

import java.util.HashMap;
import java.util.Map;

public class DcgEdgeIdentifier extends EdgeIdentifier implements DcgElementIdentifier {

    /**
     * Endpoints pass through DcgNodeIdentifier.newDcgNodeIdentifier, which reuses DCG node
     * identifiers as they are and copies plain ones. The helper creates a property map and this
     * constructor then replaces it with a copy of the given properties. A null map gives an empty
     * one.
     */
    public DcgEdgeIdentifier(final NodeIdentifier subject, final NodeIdentifier object,
                             final String stpId, final Map<String, Object> properties) {
        newDcgEdgeIdentifier(DcgNodeIdentifier.newDcgNodeIdentifier(subject),
                DcgNodeIdentifier.newDcgNodeIdentifier(object), stpId);
        this.properties = new HashMap<String, Object>();
        if (properties != null) {
            this.properties.putAll(properties);
        }
    }

    /**
     * The edge id is the label alone when key is null, otherwise label, colon, key: label "knows"
     * with key "2" gives "knows:2". The endpoint nodes get empty property maps.
     */
    public DcgEdgeIdentifier(final String sourceId, final String targetId, final String label,
                             final String key) {
        newDcgEdgeIdentifier(new DcgNodeIdentifier(sourceId, null),
                new DcgNodeIdentifier(targetId, null),
                (key == null) ? label : label + ":" + key);
    }

    /**
     * The helper must run before the loop, because it creates the map that the loop fills with the
     * edge's entries.
     */
    public DcgEdgeIdentifier(final EdgeInterface edge) {
        newDcgEdgeIdentifier(new DcgNodeIdentifier(edge.getSubject()), new DcgNodeIdentifier(edge.getObject())
                , edge.getStpId());
        for (final String key : edge.keySet()) {
            this.properties.put(key, edge.get(key));
        }
    }

    private void newDcgEdgeIdentifier(final DcgNodeIdentifier subject, final DcgNodeIdentifier object, final String stpId) {
        this.source = subject;
        this.target = object;
        this.id = stpId;
        this.properties = new HashMap<String, Object>();
    }

    /**
     * The casts hold because every constructor here stores its endpoints as DcgNodeIdentifier.
     * Each call builds a new DcgEdge with new endpoint nodes.
     */
    private DcgEdge asDcgEdge() {
        final DcgEdge dcgEdge = DcgEdge.newEdge(this.id, ((DcgNodeIdentifier) this.source).asDcgNode(),
                ((DcgNodeIdentifier) this.target).asDcgNode());
        dcgEdge.putAll(this.properties);
        return dcgEdge;
    }


    /**
     * Returns the same instance, uncopied, when it is already DCG-specific. Any other
     * EdgeIdentifier is rebuilt with copied properties. Any other type throws.
     */
    public static DcgEdgeIdentifier newDcgEdgeIdentifier(final GraphElementIdentifier elementIdentifier) {
        if (elementIdentifier instanceof DcgEdgeIdentifier) {
            return (DcgEdgeIdentifier) elementIdentifier;
        }
        if (elementIdentifier instanceof EdgeIdentifier) {
            final EdgeIdentifier edgeContainer = (EdgeIdentifier) elementIdentifier;
            return new DcgEdgeIdentifier(DcgNodeIdentifier.newDcgNodeIdentifier(edgeContainer.source), DcgNodeIdentifier.newDcgNodeIdentifier(edgeContainer.target),
                    edgeContainer.id, edgeContainer.properties);
        }
        throw new IllegalArgumentException("Unsupported argument type: " + elementIdentifier.getClass().getName());
    }

    @Override
    public DcgEdge asDcgPropertyContainer() {
        return asDcgEdge();
    }

    public static DcgEdge newDcgEdge(final GraphElementIdentifier elementIdentifier) {
        return newDcgEdgeIdentifier(elementIdentifier).asDcgEdge();
    }
}
