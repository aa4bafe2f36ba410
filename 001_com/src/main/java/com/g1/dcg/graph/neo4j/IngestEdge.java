/*
 * Wraps one relationship held by a Neo4j BatchInserter as a read-only edge. Its subject, object,
 * type and stp id are fixed at construction. Properties are fetched from the inserter on first use
 * and cached in the attributes field, and every read path goes through that cache, including the
 * Map view from attributes(). Key listing, size and emptiness use a filtered key view that hides
 * "_stp_id", while get and containsKey still reach it. Public writes throw, so only the
 * package-level unsafePut can change the cache.
 */
package com.g1.dcg.graph.neo4j;

import com.g1.dcg.graph.AbstractDcgContainer;
import com.g1.dcg.graph.CachingSecurity;
import com.g1.dcg.graph.EdgeInterface;
import com.g1.dcg.graph.NodeInterface;
import com.g1.dcg.graph.util.FilteringIterable;

import java.util.AbstractMap;
import java.util.AbstractSet;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.neo4j.unsafe.batchinsert.BatchInserter;

/**
 * Identity and endpoints live in plain fields, not in the property map, so reading them needs no
 * inserter call.
 */
class IngestEdge extends AbstractDcgContainer implements EdgeInterface
{
    
    /**
     * Boxed id; it is passed to the inserter's property lookup and shown by getId and toString.
     */
    private final Long id;
    private String relationship = null;
    private String stpId = null;
    private final BatchInserter batchInserter;
    /**
     * Null until first read; after that it holds the batch inserter's property map, or a HashMap
     * copy of it once unsafePut has found no visible keys.
     */
    private Map<String, Object> attributes = null;
    /**
     * Endpoints are returned exactly as given to the constructor; nothing here reads them from the
     * inserter.
     */
    private final NodeInterface subject;
    private final NodeInterface object;

    IngestEdge(Long id, NodeInterface subject, NodeInterface object, String relationship, String stpId,
            BatchInserter batchInserter)
    {
        this.id = id;
        this.subject = subject;
        this.object = object;
        this.relationship = relationship;
        this.stpId = stpId;
        this.batchInserter = batchInserter;
    }
    
    @Override
    public Object getId()
    {
        return id;
    }

    @Override
    public String getLabel()
    {
        return relationship;
    }

    @Override
    public String getKey()
    {
        return null;
    }

    @Override
    public String get_stp_label()
    {
        return getLabel();
    }

    @Override
    public String get_stp_id()
    {
        return getStpId();
    }

    @Override
    public NodeInterface getSubject()
    {
        return subject;
    }

    @Override
    public NodeInterface getObject()
    {
        return object;
    }

    @Override
    public boolean isVirtual()
    {
        return false;
    }

    @Override
    public String getStpId()
    {
        return stpId;
    }
    
    @Override
    public int size()
    {
        // Counts by walking the filtered keys, so the cost grows with the property count and
        // "_stp_id" is left out; for example, properties _stp_id, weight and since give 2.
        int i = 0;
        for (Iterator<String> iterator = getKeySetIterable().iterator(); iterator.hasNext(); iterator.next())
        {
            i++;
        }
        return i;
    }

    @Override
    public boolean isEmpty()
    {
        // True when there are no stored keys or the only one is "_stp_id"; the first call also
        // loads the properties.
        return !getKeySetIterable().iterator().hasNext();
    }

    @Override
    public boolean containsKey(String key)
    {
        // Reads the raw map, so containsKey("_stp_id") can be true even though keySet never lists
        // it.
        return getProperties().containsKey(key);
    }

    @Override
    public Object get(String key)
    {
        return getProperties().get(key);
    }

    @Override
    public void put(String key, Object value)
    {
        // Every public write path ends here and throws, including setProperty and the Map view's
        // put and putAll.
        throw new UnsupportedOperationException("Write operations must be performed through the graph object.");
    }

    @Override
    public Object getProperty(String key)
    {
        return get(key);
    }

    @Override
    public void setProperty(String key, Object value)
    {
        // Routed through put, so it throws as well.
        put(key, value);
    }

    @Override
    public void remove(String key)
    {
        throw new UnsupportedOperationException("Write operations must be performed through the graph object.");
    }

    @Override
    public void putAll(Map<String, ?> m)
    {
        throw new UnsupportedOperationException("Write operations must be performed through the graph object.");
    }

    @Override
    public Iterable<String> keySet()
    {
        return getKeySetIterable();
    }

    @Override
    public Iterable<String> keySet(CachingSecurity cachingSecurity)
    {
        // The security argument is ignored; the caller gets the same filtered keys as keySet().
        return getKeySetIterable();
    }
    
    @Override
    public Map<String, Object> attributes(CachingSecurity cachingSecurity)
    {
        return attributes();
    }

    @Override
    public Map<String, Object> attributes()
    {
        // Each call builds a fresh view with no state of its own. All views read the same cached
        // property map, so a later unsafePut shows through a view obtained earlier.
        return new Map<String, Object>()
        {
            @Override
            public int size()
            {
                return IngestEdge.this.size();
            }

            @Override
            public boolean isEmpty()
            {
                return IngestEdge.this.isEmpty();
            }

            @Override
            public boolean containsKey(Object key)
            {
                // Keys are turned into strings with toString, so a non-String key whose text
                // matches a property name is found; a null key is reported missing.
                return key == null ? false : IngestEdge.this.containsKey(key.toString());
            }

            @Override
            public boolean containsValue(Object value)
            {
                // Only visible keys are scanned, so a value stored under "_stp_id" is never
                // matched; a null argument matches a visible key whose value is null.
                for (String key : getKeySetIterable())
                {
                    Object next = IngestEdge.this.get(key);
                    if( value == null && next == null )
                        return true;
                    if( next != null && next.equals(value) )
                        return true;
                }
                return false;
            }

            @Override
            public Object get(Object key)
            {
                return key == null ? null : IngestEdge.this.get(key.toString());
            }

            @Override
            public Object put(String key, Object value)
            {
                Object oldValue = get(key);
                IngestEdge.this.put(key, value);
                return oldValue;
            }

            @Override
            public Object remove(Object key)
            {
                // An absent key returns null without touching the edge; a present one reaches the
                // edge's remove, which throws.
                if( !containsKey(key) )
                    return null;
                Object retVal = IngestEdge.this.get(key.toString());
                IngestEdge.this.remove(key.toString());
                return retVal;
            }

            @Override
            public void putAll(Map<? extends String, ? extends Object> m)
            {
                for(Entry<? extends String, ? extends Object> entry : m.entrySet())
                {
                    IngestEdge.this.put(entry.getKey(), entry.getValue());
                }
            }

            @Override
            public void clear()
            {
                throw new UnsupportedOperationException("Write operations must be performed through the graph object.");
            }

            @Override
            public Set<String> keySet()
            {
                return new AbstractSet<String>()
                {
                    @Override
                    public Iterator<String> iterator()
                    {
                        // Each call starts a new pass over the filtered keys, and remove is handed
                        // to that filtered iterator.
                        final Iterator<String> iterator = getKeySetIterable().iterator();
                        return new Iterator<String>()
                        {
                            @Override
                            public boolean hasNext()
                            {
                                return iterator.hasNext();
                            }
    
                            @Override
                            public String next()
                            {
                                return iterator.next();
                            }
    
                            @Override
                            public void remove()
                            {
                                iterator.remove();
                            }
                        };
                    }
    
                    @Override
                    public int size()
                    {
                        return IngestEdge.this.size();
                    }
                };
            }

            @Override
            public Collection<Object> values()
            {
                return new AbstractSet<Object>()
                {
                    @Override
                    public Iterator<Object> iterator()
                    {
                        final Iterator<String> iterator = getKeySetIterable().iterator();
                        return new Iterator<Object>()
                        {
                            @Override
                            public boolean hasNext()
                            {
                                return iterator.hasNext();
                            }

                            @Override
                            public Object next()
                            {
                                // Each value is looked up through the view's get as iteration
                                // reaches its key.
                                return get(iterator.next());
                            }
    
                            @Override
                            public void remove()
                            {
                                iterator.remove();
                            }
                        };
                    }
    
                    @Override
                    public int size()
                    {
                        return IngestEdge.this.size();
                    }
                };
            }

            @Override
            public Set<Entry<String, Object>> entrySet()
            {
                return new AbstractSet<Map.Entry<String,Object>>()
                {
                    @Override
                    public Iterator<Entry<String, Object>> iterator()
                    {
                        final Iterator<String> iterator = getKeySetIterable().iterator();
                        return new Iterator<Entry<String, Object>>()
                        {
                            @Override
                            public boolean hasNext()
                            {
                                return iterator.hasNext();
                            }

                            @Override
                            public Entry<String, Object> next()
                            {
                                String key = iterator.next();
                                // SimpleEntry holds its own copy of the value, so setValue on an
                                // entry changes only the entry, not the properties.
                                return new AbstractMap.SimpleEntry<String, Object>(key, get(key));
                            }
    
                            @Override
                            public void remove()
                            {
                                iterator.remove();
                            }
                        };
                    }
    
                    @Override
                    public int size()
                    {
                        return IngestEdge.this.size();
                    }
                };
            }
        };
    }

    /**
     * Package-level write path that skips the public read-only guard. When no visible key exists,
     * the cached map is replaced by a HashMap copy of it, keeping any "_stp_id", before the put.
     */
    void unsafePut(String key, Object value)
    {
        // Calling attributes() here, rather than reading the field, forces the lazy load first and
        // tests only visible keys.
        if( attributes().isEmpty() )
            attributes = new HashMap<String, Object>(getProperties());
        // No batch-inserter call is made, so the value lands only in the cached map that later
        // reads on this object see.
        attributes.put(key, value);
    }
    
    private Iterable<String> getKeySetIterable()
    {
        // The predicate keeps every key except "_stp_id"; a null key passes the first test and
        // stays listed.
        return FilteringIterable.newFilteringIterable(getProperties().keySet(),
                (String key) -> key == null || !"_stp_id".equals(key));
    }

    private Map<String, Object> getProperties()
    {
        // The first call loads from the inserter. Later calls return the field, including any map
        // that unsafePut placed there.
        if( attributes == null )
            attributes = batchInserter.getRelationshipProperties(id);
        return attributes;
    }

    @Override
    public String toString()
    {
        // Prefers the stp id. Otherwise it gives the relationship type plus the id, so "KNOWS" and
        // 7 give "KNOWS:7"; with no id it gives just the type.
        if( stpId == null )
        {
            return id == null ? relationship : relationship+':'+id;
        }
        return stpId;
    }    

}
