package com.g1.dcg.graph;

public interface EdgeInterface extends DcgPropertyContainer {

    /**
     * @return The Label for this edge.
     */
    String getLabel();

    /**
     * @return The Key for this edge.
     */
    String getKey();

    @Deprecated
    String get_stp_label();

    @Deprecated
    String get_stp_id();

    /**
     * @return The subject Node of this edge.
     */
    NodeInterface getSubject();

    /**
     * @return The object Node of this edge.
     */
    NodeInterface getObject();

    /**
     * @return is this edge virtual.
     */
    boolean isVirtual();

    /**
     * Return the other {@link NodeInterface} of this edge.
     *
     * @param nodeInterface the first Node to find the other for.
     * @return The 'other' Node of this edge.
     */
    default NodeInterface getOther(NodeInterface nodeInterface) {
        final Object id = nodeInterface.getId();
        NodeInterface subject = getSubject();
        // Subject is checked first, so for a self-loop the object is returned.
        if (subject.getId().equals(id)) {
            return getObject();
        } else if (getObject().getId().equals(id)) {
            return subject;
        }
        // Matching is by id only; a null subject, object or id throws NullPointerException
        // instead.
        throw new IllegalArgumentException("NodeInterface (" + nodeInterface + ") does not match Subject or Object of EdgeInterface: " + toString());
    }

    /**
     * @return is this edge historic.
     */
    default boolean isHistoric() {
        // Live by default; historic containers are excluded from equals in DcgNode and DcgEdge.
        return false;
    }
}
