/*
 * Copies a TinkerPop Vertex into a DcgNode, putting ordinary properties into the map and splitting
 * "_stp_id" into type and name. Keys starting with "_stp" are not copied. getProperty answers id,
 * label and type from the parsed fields and asks the vertex directly for any other "_stp_" key.
 */
package com.g1.dcg.graph.tinkerpop;

import com.g1.dcg.graph.DcgNode;

import java.util.Iterator;

import org.apache.tinkerpop.gremlin.structure.Vertex;
import org.apache.tinkerpop.gremlin.structure.VertexProperty;

public class TinkerNode extends DcgNode {

    private final Vertex vertex;

    public TinkerNode(Vertex vertex) {
        super(vertex.id());
        this.vertex = vertex;

        Iterator<VertexProperty<Object>> properties = vertex.properties();
        while(properties.hasNext()) {
            VertexProperty<Object> property = properties.next();
            String key = property.key();
            Object value = property.value();
            // The prefix here is "_stp" without the trailing underscore, so any key starting with
            // "_stp" stays out of the map.
            if (key.startsWith("_stp")) {
                if (key.equals("_stp_id")) {
                    this.stpId = (String) value;
                    // For example, "Person:Ann" gives type "Person" and name "Ann". Only the first
                    // colon splits, so "A:b:c" gives "A" and "b:c", and a value with no colon
                    // leaves type and name unset.
                    int delimIndex = this.stpId.indexOf(':');
                    int nameIndex = delimIndex + 1;
                    if (nameIndex > 0) {
                        this.type = this.stpId.substring(0, delimIndex);
                        this.name = this.stpId.substring(nameIndex);
                    }
                }
            } else {
                put(key, value);
            }
        }
    }

    @Override
    public boolean isVirtual() {
        // Goes through the overridden getProperty, which reads this key from the vertex itself.
        return (Boolean)getProperty("_stp_is_virtual");
    }

    public Vertex getVertex() {
        return vertex;
    }

    @Override
    public Object getProperty(String key) {
        if (key.startsWith("_stp_")) {
            switch(key) {
                case "_stp_id": return getStpId();
                case "_stp_label": return getName();
                case "_stp_type": return getType();
                // orElse(null) turns an absent vertex property into null instead of throwing.
                default: return vertex.property(key).orElse(null);
            }
        } else {
            return get(key);
        }
    }
}
