/*
 * Holds a graph element's audit and lineage values (user, superseding user, parent relationship,
 * creating event, start and end timestamps) behind read-only getters. The fields are protected and
 * have no setters, so only subclasses or same-package code assign them.
 */
package com.g1.dcg.graph;

public abstract class AbstractDcgContainer implements DcgPropertyContainer
{
    protected String user;
    protected String supersededByUser;
    protected String parentRelationship;
    protected String createEvent;
    protected Long startTimestamp;
    protected long startTimestampNanos = 0L;
    protected Long endTimestamp;
    protected long endTimestampNanos = 0L;

    @Override
    public String getUser()
    {
        return user;
    }

    @Override
    public String getSupersededByUser()
    {
        return supersededByUser;
    }

    @Override
    public String getParentRelationship()
    {
        return parentRelationship;
    }

    /**
     * Returns the parentRelationship field, so the result always equals getParentRelationship();
     * no separate stp id is stored.
     */
    @Override
    public String getParentStpId()
    {
        return parentRelationship;
    }

    @Override
    public String getMasterStpId()
    {
        throw new UnsupportedOperationException("getMasterStpId()");
    }

    @Override
    public String getCreateEvent()
    {
        return createEvent;
    }

    @Override
    public Long getStartTimestamp()
    {
        return startTimestamp;
    }

    /**
     * With startTimestamp null and defaultValue 0 the result is 0; when a timestamp is stored, it
     * is returned and the default is ignored.
     */
    @Override
    public long getStartTimestamp(long defaultValue)
    {
        return (startTimestamp == null) ? defaultValue : startTimestamp.longValue();
    }

    @Override
    public long getStartTimestampNanos()
    {
        return startTimestampNanos;
    }

    @Override
    public Long getEndTimestamp()
    {
        return endTimestamp;
    }

    @Override
    public long getEndTimestamp(long defaultValue)
    {
        return (endTimestamp == null) ? defaultValue : endTimestamp.longValue();
    }

    @Override
    public long getEndTimestampNanos()
    {
        return endTimestampNanos;
    }
}
