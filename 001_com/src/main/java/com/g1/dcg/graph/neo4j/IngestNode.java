/*
 * Presents one node held by a Neo4j BatchInserter as a read-only node. Type, name and stp id are
 * worked out lazily and cached in fields. The type comes from the node's label, the name from the
 * "_stp_label" property, and the stp id from type, ':' and name unless one was passed in.
 * Properties come from the inserter on first use and stay in the attributes field, which every
 * read, key listing and attributes() view shares. Key listing hides the name property, and public
 * writes throw, leaving unsafePut as the package's only way to change the cache.
 */
package com.g1.dcg.graph.neo4j;

import com.g1.dcg.graph.AbstractDcgContainer;
import com.g1.dcg.graph.CachingSecurity;
import com.g1.dcg.graph.NodeInterface;
import com.g1.dcg.graph.util.CollectionUtils;
import com.g1.dcg.graph.util.FilteringIterable;

import java.util.AbstractMap;
import java.util.AbstractSet;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.neo4j.graphdb.Label;
import org.neo4j.unsafe.batchinsert.BatchInserter;

class IngestNode extends AbstractDcgContainer implements NodeInterface
{
    
    /**
     * Joins type and name in a derived stp id.
     */
    private static final char STP_ID_SEPARATOR = ':';
    private String type = null;
    private String name = null;
    /**
     * Primitive, so the constructors unbox the Long they are given.
     */
    private final long id;
    private String stpId = null;
    private final BatchInserter batchInserter;
    /**
     * Null until the first property read. After that it holds the inserter's map, or a HashMap
     * copy once unsafePut has found no visible keys.
     */
    private Map<String, Object> attributes = null;
    
    IngestNode(Long id, String stpId, BatchInserter batchInserter)
    {
        this.id = id;
        this.stpId = stpId;
        this.batchInserter = batchInserter;
    }
    
    /**
     * Leaves stpId null, so getStpId derives it from type and name on first call.
     */
    IngestNode(Long id, BatchInserter batchInserter)
    {
        this.id = id;
        this.batchInserter = batchInserter;
    }

    @Override
    public Object getId()
    {
        return id;
    }
    
    @Override
    public String getType()
    {
        // If getSingle yields no label the call throws and type stays null, so the next call looks
        // the label up again.
        if( type == null )
        {
            Label label = CollectionUtils.getSingle(batchInserter.getNodeLabels(id).iterator());
            if( label == null )
                throw new IllegalStateException("Entity with raw ID "+id+" has no type.");
            type = label.name();
        }
        return type;
    }

    @Override
    @Deprecated
    public String get_stp_type()
    {
        return getType();
    }

    @Override
    public String[] getMergeFromStpIds()
    {
        // Not supported on this node class; always throws.
        throw new UnsupportedOperationException();
    }

    @Override
    public String getName()
    {
        // A missing name property leaves the field null, so the property map is read again on the
        // next call; a non-String value makes the cast fail.
        if( name == null )
            name = (String)getProperties().get(Neo4JConstants.NODE_LABEL_KEY);
        return name;
    }

    @Override
    @Deprecated
    public String get_stp_label()
    {
        return getName();
    }

    @Override
    @Deprecated
    public String get_stp_id()
    {
        return getStpId();
    }

    @Override
    public boolean isVirtual()
    {
        return false;
    }

    @Override
    public String getStpId()
    {
        if( stpId == null )
        {
            // For example, type "Person" and name "alice" give "Person:alice", while a null name
            // becomes the text "null". If getType throws, nothing is cached.
            stpId = getType() + STP_ID_SEPARATOR + getName();
        }
        return stpId;
    }

    @Override
    public int size()
    {
        // Counting walks the filtered keys, so the name property is not counted; properties
        // _stp_label, age and city give 2.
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
        return !getKeySetIterable().iterator().hasNext();
    }

    @Override
    public boolean containsKey(String key)
    {
        // Uses the raw map, so the name property is found here though keySet hides it.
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
        // Every public write ends here and throws, setProperty and the Map view's put and putAll
        // included.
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
        // The security argument plays no part; the result equals keySet().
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
        // Each call makes a new stateless view backed by the same cached map, so changes made by
        // unsafePut show through views made before them.
        return new Map<String, Object>()
        {
            @Override
            public int size()
            {
                return IngestNode.this.size();
            }

            @Override
            public boolean isEmpty()
            {
                return IngestNode.this.isEmpty();
            }

            @Override
            public boolean containsKey(Object key)
            {
                // Keys are matched by their toString text; null is never contained.
                return key == null ? false : IngestNode.this.containsKey(key.toString());
            }

            @Override
            public boolean containsValue(Object value)
            {
                // Scans visible keys only, so the name value is never matched; a null argument
                // matches a visible key whose value is null.
                for (String key : getKeySetIterable())
                {
                    Object next = IngestNode.this.get(key);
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
                return key == null ? null : IngestNode.this.get(key.toString());
            }

            @Override
            public Object put(String key, Object value)
            {
                Object oldValue = get(key);
                IngestNode.this.put(key, value);
                return oldValue;
            }

            @Override
            public Object remove(Object key)
            {
                // Absent keys return null quietly; present keys reach the node's remove and throw.
                if( !containsKey(key) )
                    return null;
                Object retVal = IngestNode.this.get(key.toString());
                IngestNode.this.remove(key.toString());
                return retVal;
            }

            @Override
            public void putAll(Map<? extends String, ? extends Object> m)
            {
                for(Entry<? extends String, ? extends Object> entry : m.entrySet())
                {
                    IngestNode.this.put(entry.getKey(), entry.getValue());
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
                        return IngestNode.this.size();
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
                                // Each value is fetched through the view's get when the iterator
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
                        return IngestNode.this.size();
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
                                // The value is copied into the entry, so setValue changes the
                                // entry only.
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
                        return IngestNode.this.size();
                    }
                };
            }
        };
    }

    /**
     * Package-level write that skips the read-only guard. With no visible keys, the cached map is
     * replaced by a HashMap copy of it, keeping any name property, before the put.
     */
    void unsafePut(String key, Object value)
    {
        // Going through attributes() triggers the lazy load and tests visible keys only.
        if( attributes().isEmpty() )
            attributes = new HashMap<String, Object>(getProperties());
        // The inserter is not called; the value sits in the cache that later calls read. If name
        // or stpId were already read, writing the name key here leaves them unchanged.
        attributes.put(key, value);
    }
    
    private Iterable<String> getKeySetIterable()
    {
        // Every key except the name property passes, null keys included.
        return FilteringIterable.newFilteringIterable(getProperties().keySet(), 
                (String key) -> !Neo4JConstants.NODE_LABEL_KEY.equals(key));
    }

    private Map<String, Object> getProperties()
    {
        // Loaded once; after that the field is returned, possibly as replaced by unsafePut.
        if( attributes == null )
            attributes = batchInserter.getNodeProperties(id);
        return attributes;
    }
    
    @Override
    public String toString()
    {
        // Shows the stp id only if it is already set, without deriving it; otherwise it shows the
        // raw id, such as "42".
        return stpId == null ? ""+id : stpId;
    }

}
