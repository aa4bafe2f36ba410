/*
 * Copies a TinkerPop Edge into a DcgEdge. The id and label come straight across, the out- and
 * in-vertices become subject and object through TinkerUtil.asDcgNode, and each non-reserved
 * property is put into the map. Of the reserved "_stp_" properties only "_stp_id" is used, to set
 * stpId and the key after its first colon.
 */
package com.g1.dcg.graph.tinkerpop;

import com.g1.dcg.graph.DcgEdge;

import java.util.Iterator;

import org.apache.tinkerpop.gremlin.structure.Edge;
import org.apache.tinkerpop.gremlin.structure.Property;

public class TinkerEdge extends DcgEdge {

    private final Edge edge;

    public TinkerEdge(Edge edge) {
        super(edge.id());
        this.edge = edge;
        this.label = edge.label();
        subject = TinkerUtil.asDcgNode(edge.outVertex());
        object = TinkerUtil.asDcgNode(edge.inVertex());

        Iterator<Property<Object>> properties = edge.properties();
        while(properties.hasNext()) {
            Property<Object> property = properties.next();
            String propertyKey = property.key();
            Object value = property.value();
            if (propertyKey.startsWith("_stp_")) {
                if (propertyKey.equals("_stp_id")) {
                    this.stpId = (String) value;
                    // For example, "rel:abc" gives key "abc". Without a colon indexOf returns -1,
                    // keyIndex is 0 and key stays unset; the value must be a String or the cast
                    // fails.
                    int delimIndex = this.stpId.indexOf(':');
                    int keyIndex = delimIndex + 1;
                    if (keyIndex > 0) {
                        this.key = this.stpId.substring(keyIndex);
                    }
                }
            } else {
                put(propertyKey, value);
            }
        }
    }

    @Override
    public boolean isVirtual() {
        return (Boolean)getProperty("_stp_is_virtual");
    }

    public Edge getEdge() {
        return edge;
    }
}
