package com.g1.dcg.graph;

/**
 * Smart objects (others use {@link java.util.Map}).
 */
public interface NodeInterface
    extends DcgPropertyContainer
{
    /**
     * @return The type, such as <code>City</code>, <code>Airport</code>, etc...
     */
    String getType();

    /**
     * This is usually the same as {@link #getType()}.
     */
    @Deprecated
    String get_stp_type();

    /**
     * This will get the stpIds this node was merged from.
     * See {@link #get_stp_id()}.
     * @return All stp_ids used in the merge.
     */
    String[] getMergeFromStpIds();

    /**
     * @return The name of the node.
     */
    String getName();

    /**
     * This is usually the same as {@link #getType()}.
     */
    @Deprecated
    String get_stp_label();

    /**
     * This is usually the same as {@link #getName()}.
     */
    @Deprecated
    String get_stp_id();

    /**
     * This is a status flag indicating whether the node is virtual.
     */
    boolean isVirtual();

    /**
     * This will return true if the data comes from the historic graph.
     * See isHistoric() in subclasses.
     */
    default boolean isHistoric()
    {
        // Nodes are not historic unless a subclass overrides this.
        return false;
    }
}
