/*
 * Represents a virtual graph node identified by a type and a name instead of a stored record.
 * Every instance passes the same fixed numeric id to DcgNode, so getId returns the stpId
 * "type:name" instead, e.g. type "Table" and name "ORDERS" give "Table:ORDERS". getProperty
 * answers reserved "_stp_" keys from these fields and reads all other keys from the attribute map.
 * isPermitted checks read rights through the model security.
 */
package com.g1.dcg.graph.datafederation;

import com.g1.dcg.graph.DcgNode;
import com.g1.dcg.graph.NodeInterface;
import com.g1.dcg.graph.security.GraphSecurity;
import com.g1.dcg.graph.security.IdGenerator;

class FederatedNode extends DcgNode implements NodeInterface {

    private final static Long FEDERATED_NODE_ID = -9L;
    private final static long serialVersionUID = 1L;
    private final GraphSecurity modelSecurity;
    private final IdGenerator nodeIdGenerator;

    FederatedNode(final GraphSecurity modelSecurity, final IdGenerator nodeIdGenerator,
                  final String type, final String name) {
        super(FEDERATED_NODE_ID);
        this.modelSecurity = modelSecurity;
        this.nodeIdGenerator = nodeIdGenerator;
        this.type = type;
        this.stpId = type + ":" + name;
        this.name = name;
    }

    @Override
    public boolean isVirtual() {
        return true;
    }

    @Override
    public Object getId() {
        return getStpId();
    }

    @Override
    public Object get(final String key) {
        return getProperty(key);
    }

    @Override
    public Object getProperty(final String key) {
        if (key.startsWith("_stp_")) {
            switch (key) {
                // These nodes always report an in- and out-degree of 0, whatever edges refer to
                // them.
                case "_stp__indegree":
                    return 0;
                case "_stp__outdegree":
                    return 0;
                case "_stp_id":
                    return getStpId();
                case "_stp_label":
                    return getName();
                case "_stp_type":
                    return getType();
                default:
                    return attributes().get(key);
            }
        }
        return attributes().get(key);
    }

    boolean isPermitted(final String type, final String propKey) {
        // Same rule as for edges: null security allows every property, otherwise both the general
        // and the type-specific property ids need read rights.
        return modelSecurity == null || modelSecurity.hasRead(nodeIdGenerator.getPropertyId(propKey))
                && modelSecurity.hasRead(nodeIdGenerator.getTypePropertyId(type, propKey));
    }
}
