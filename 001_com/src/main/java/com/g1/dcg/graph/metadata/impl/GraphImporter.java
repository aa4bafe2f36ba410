/*
 * Converts graph metadata into an ordered collection of GraphOperation objects that first add each
 * node type and then each edge. The metadata comes either as a Jackson-bound
 * MetadataQueryMonitorWrapper or as raw JSON read with org.json. Both paths take the same steps:
 * load node property definitions into a name-keyed map, emit node types with their typed and
 * virtual properties, add edge property definitions to that same map, then make one edge per
 * from/to type pair of every edge label. Typed properties named by a node type or edge are looked
 * up in that map, so the section order matters. The static helpers handle lenient JSON lookups,
 * extra-data copying and index-type parsing.
 */
package com.g1.dcg.graph.metadata.impl;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.g1.dcg.graph.MetadataQueryMonitorWrapper;
import com.g1.dcg.graph.metadata.EdgeLabel;
import com.g1.dcg.graph.metadata.GraphMetadata;
import com.g1.dcg.graph.metadata.GraphProperty;
import com.g1.dcg.graph.metadata.GraphVirtualProperty;
import com.g1.dcg.graph.metadata.NodeType;
import com.g1.dcg.graph.metadata.PropertyIndexType;
import com.g1.dcg.graph.metadata.RelationshipNodesType;
import com.g1.dcg.graph.metadata.TypedGraphProperty;
import com.g1.dcg.graph.operations.AddOperation;
import com.g1.dcg.graph.operations.EdgeIdentifier;
import com.g1.dcg.graph.operations.GraphElementIdentifier;
import com.g1.dcg.graph.operations.GraphOperation;
import com.g1.dcg.graph.operations.NodeIdentifier;
import com.g1.dcg.graph.operations.PropertyOperations;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

import org.apache.commons.io.FileUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.json.JSONArray;
import org.json.JSONObject;

public class GraphImporter 
{
    /**
     * Raised by the wrapper-based path when a node type or edge label names a property missing
     * from the matching property list; its package-private constructor means only code in this
     * package creates it.
     */
    public static class GraphImporterException extends Exception {
        GraphImporterException(String message) {
            super(message);
        }
    }

	private static final Log log = LogFactory.getLog(GraphImporter.class);
	/**
	 * Set by every getGraphOperations overload and returned by getMetadataQueryMonitorWrapper, so
	 * it holds the last wrapper converted, or null before the first call.
	 */
	private MetadataQueryMonitorWrapper metadataQueryMonitorWrapper;

	/**
	 * Property definition looked up by name while building operations; as an inner class each
	 * instance needs an enclosing GraphImporter, which is why only the instance methods create it.
	 */
	public final class NodeOrEdgeProperty {
		/**
		 * Node-property form: keeps the index type as the enum's name text and sets
		 * isNodeProperty.
		 */
		public NodeOrEdgeProperty(String aName, String aType, String anIndexType, long aCount) {
			name = aName;
			type = aType;
			indexType = anIndexType;
			count = aCount;
			isNodeProperty = true;
		}

		/**
		 * Edge-property form: indexType stays null and isNodeProperty stays false.
		 */
		public NodeOrEdgeProperty(String aName, String aType, long aCount) {
			name = aName;
			type = aType;
			count = aCount;
		}

		public void setName(String name) {
			this.name = name;
		}

		public void setType(String type) {
			this.type = type;
		}

		public void setIndexType(String indexType) {
			this.indexType = indexType;
		}

		public void setCount(long count) {
			this.count = count;
		}

		public String getIndexType() {
			return indexType;
		}

		public String getName() {
			return name;
		}

		public String getType() {
			return type;
		}

		public long getCount() {
			return count;
		}

		private String name;
		private String type;
		private String indexType;
		private long count;
		boolean isNodeProperty = false;
	}

	//
	// Public methods
	//
	public Collection<GraphOperation> getGraphOperations(File jsonFile) throws GraphImporterException, IOException {
		// Uses the FileUtils overload that reads the whole file with the platform default charset,
		// then hands the text to the string overload.
		String json = FileUtils.readFileToString(jsonFile);
		return getGraphOperations(json);
	}
	
	
	public Collection<GraphOperation> getGraphOperations(String jsonMetadata) throws GraphImporterException, IOException  {
		ObjectMapper om = new ObjectMapper();
		metadataQueryMonitorWrapper = new MetadataQueryMonitorWrapper();
		// Jackson binds the JSON text to a wrapper; malformed or mismatched input makes readValue
		// fail with an IOException subclass.
		metadataQueryMonitorWrapper = om.readValue(jsonMetadata, MetadataQueryMonitorWrapper.class);
		
		return getGraphOperations(metadataQueryMonitorWrapper);
	}
	
	public Collection<GraphOperation> getGraphOperations(MetadataQueryMonitorWrapper metadataQueryMonitorWrapper) throws GraphImporterException, IOException {
		this.metadataQueryMonitorWrapper = metadataQueryMonitorWrapper;
		GraphMetadata metadata = metadataQueryMonitorWrapper.getMetadata();
		Collection<GraphOperation> graphOperationList = new ArrayList<GraphOperation>();
		// Keyed by property name in a TreeMap, so a repeated name keeps only its last definition;
		// node and edge lookups share this one map.
		Map<String,NodeOrEdgeProperty> nodeOrEdgePropertyMap = new TreeMap<String,NodeOrEdgeProperty>();
		Map<String,NodeIdentifier> nodeTypeMap = new TreeMap<String,NodeIdentifier>();

		Collection<TypedGraphProperty> nodeProperties = metadata.getNodeProperties();
		Collection<NodeType> nodeTypes = metadata.getNodeTypes();
		Collection<TypedGraphProperty> edgeProperties = metadata.getEdgeProperties();
		Collection<EdgeLabel> edgeLabels = metadata.getEdgeLabels();
		
		// Must run before the node types loop, which resolves each property name against this map.
		if ( nodeProperties != null ) {
			for ( TypedGraphProperty tp : nodeProperties ) {
				String name = tp.getName();
				String type = tp.getType();
				long c = tp.getCount();
				// Each node property must carry an index type; its enum name is stored as text and
				// turned back into the enum by getIndexType below.
				String indexType = tp.getIndexType().name();
				nodeOrEdgePropertyMap.put(name, new NodeOrEdgeProperty(name,type,indexType,c));
			}
		}
		if ( nodeTypes != null ) {
			for ( NodeType n : nodeTypes ) {
				String t = n.getType();
				n.getCount();
				Collection<GraphProperty> properties = n.getProperties();
				Collection<GraphVirtualProperty> virtualProperties = n.getVirtualProperties();
				Map<String,Object> extra = n.getExtraData();
				// The identifier carries the node type's extra data as given, and its AddOperation
				// is queued before any of its property operations.
				NodeIdentifier ni = new NodeIdentifier(t);
				ni.extraData = extra;
				nodeTypeMap.put(t,ni);
				graphOperationList.add(new AddOperation(ni));
				// Each typed property gets its own PropertyOperations, so a node type with two
				// typed properties and some virtual ones emits an AddOperation, two
				// single-property operations and one grouped virtual operation, four in all.
				if ( properties != null ) {
					for ( GraphProperty gp : properties ) {
						String name = gp.getName();
						NodeOrEdgeProperty p = nodeOrEdgePropertyMap.get(name);
						// A property name absent from nodeProperties stops the whole import, and
						// the operations gathered so far are dropped with the exception.
						if (p == null ) {
							throw new GraphImporterException("property for node type was not found in nodeProperties collection. node id=" + ni + ", property name=" + name);
						}
						String dataType = p.getType();
						String sIndexType = p.getIndexType();
						PropertyIndexType indexType = getIndexType(sIndexType);
						graphOperationList.add( new PropertyOperations(ni).addAddOperation(p.getName(),dataType,indexType));
					}
				}
				// All virtual properties share one PropertyOperations, which is added only when it
				// holds at least one entry, so an empty list adds nothing.
				if (virtualProperties != null) {
					PropertyOperations po = new PropertyOperations(ni);
					for ( GraphVirtualProperty gvp : virtualProperties ) {
						String pname = gvp.getName();
						Object value = gvp.getValue();
						po.addAddOperation(pname,value);
					}
					if ( po.propertyOperationCollection.size() > 0 ) {
						graphOperationList.add(po);
					}
				}
			}
		}
		// Added only after the node types loop, so node lookups never see edge definitions. An
		// edge definition with a node property's name replaces it in the shared map, and an edge
		// lookup also succeeds for a name listed only under node properties.
		if ( edgeProperties != null ) {
			for ( TypedGraphProperty tp : edgeProperties ) {
				String name = tp.getName();
				String type = tp.getType();
				long c = tp.getCount();
				nodeOrEdgePropertyMap.put(name, new NodeOrEdgeProperty(name,type,c));
			}
		}
		if ( edgeLabels != null ) {
			for ( EdgeLabel e : edgeLabels ) {
				String label = e.getLabel();
				e.getCount();
				Collection<GraphProperty> properties = e.getProperties();
				Collection<GraphVirtualProperty> virtualProperties = e.getVirtualProperties();
				Collection<RelationshipNodesType> nodesTypes = e.getNodesTypes();
				// A label with no from/to pairs emits no operations at all.
				if ( nodesTypes == null || nodesTypes.size() == 0 ) {
					// skip this relationship type
					continue;
				}
				// One edge per from/to pair: a label with pairs A to B and A to C yields
				// AddOperation, PropertyOperations, AddOperation, PropertyOperations, four
				// operations in that order.
				for ( RelationshipNodesType rnt : nodesTypes)
				{
					String fromNodeId = rnt.getFromType();
		            String toNodeId = rnt.getToType();            
					// TODO: should we check whether the node id's exist in the nodeTypeMap?
					NodeIdentifier fromNode = new NodeIdentifier(fromNodeId);
		            NodeIdentifier toNode = new NodeIdentifier(toNodeId);
		            Map<String,Object> extraData = e.getExtraData();
		            // End nodes are fresh identifiers built only from the type strings, so they
		            // carry no extra data; the edge gets the label's extra data, the same for
		            // every pair.
		            EdgeIdentifier ei = new EdgeIdentifier(label, fromNode, toNode,extraData);
		            
					graphOperationList.add(new AddOperation(ei));
		        
					// Typed and virtual properties of the edge go into one PropertyOperations,
					// which is added even when both lists are null or empty.
					PropertyOperations po = new PropertyOperations(ei);
		            if ( properties != null ) {
		                for ( GraphProperty gp : properties ) {
		                	String pname = gp.getName();
		                	NodeOrEdgeProperty edgeProperty = nodeOrEdgePropertyMap.get(pname);
		                	if ( edgeProperty == null ) {
		                		throw new GraphImporterException("A property for an edge label doesn't exist in the edgeProperties collection. label=" + label + ", pname=" + pname);
		                	}
		                	String dataType = edgeProperty.getType();
		                	// Edge properties are added with their data type only, without an
		                	// index type.
		                	po.addAddOperation(pname, dataType);
		                }
		            }
		            if ( virtualProperties != null ) {
		                for ( GraphVirtualProperty gvp : virtualProperties ) {
		                	String pname = gvp.getName();
		                	String value = gvp.getValue();
		                	po.addAddOperation(pname,value);
		                }
		            }
		            graphOperationList.add(po);
				}

			}
		}
		return graphOperationList;
	}
	
    /**
     * Lenient org.json counterpart of getGraphOperations with the same section order; it never
     * throws GraphImporterException and leaves the wrapper field untouched. Required keys such as
     * name, type and count must be present, or the org.json getters throw.
     */
    public Collection<GraphOperation> getMetadataOperationsFromJSON(String json) {
        try
        {
            JSONObject metaData = new JSONObject(json);
            Collection<GraphOperation> metadataOperations = new ArrayList<GraphOperation>();
            Map<String,NodeOrEdgeProperty> props = new TreeMap<String,NodeOrEdgeProperty>();
           
            Map<String,NodeIdentifier> nodeTypeMap = new TreeMap<String,NodeIdentifier>();
            // Missing or non-array sections come back null and are skipped.
            JSONArray nodeProperties = getJSONArraySafely(metaData,"nodeProperties");
            JSONArray edgeProperties = getJSONArraySafely(metaData,"edgeProperties");
            JSONArray nodeTypes = getJSONArraySafely(metaData, "nodeTypes");
            JSONArray edgeLabels = getJSONArraySafely(metaData, "edgeLabels");
            if ( nodeProperties != null ) {
                for ( int i = 0; i < nodeProperties.length(); i++) {
                    JSONObject n = nodeProperties.getJSONObject(i);
                    String name = n.getString("name");
                    String type = n.getString("type");
                    long c = n.getLong("count");
                    // Node property entries need an indexType key; edge property entries below do
                    // not.
                    String indexType = n.getString("indexType");
                    props.put(name, new NodeOrEdgeProperty(name,type,indexType,c));
                }
            }
            if ( nodeTypes != null ) {
                for ( int i = 0; i < nodeTypes.length(); i++) {
                    JSONObject n = nodeTypes.getJSONObject(i);
                    String t = n.getString("type");
                    n.getLong("count");
                    JSONArray properties = getJSONArraySafely(n,"properties");
                    JSONArray virtualProperties = getJSONArraySafely(n, "virtualProperties");
                    JSONObject extra = getJSONObjectSafely(n,"extraData");
                    NodeIdentifier ni = new NodeIdentifier(t);
                    // An absent extraData object yields an empty map, never null.
                    ni.extraData = getMapFromJSONObject(extra);
                    nodeTypeMap.put(t,ni);
                    metadataOperations.add(new AddOperation(ni));
                    if ( properties != null ) {
                        for ( int j = 0; j < properties.length(); j++) {
                            JSONObject jp = properties.getJSONObject(j);
                            String name = jp.getString("name");
                            // No check follows this lookup: a name not in props leaves p null, and
                            // the call on it throws a NullPointerException that the catch below
                            // logs and rethrows.
                            NodeOrEdgeProperty p = props.get(name);
                            String dataType = p.getType();
                            String sIndexType = p.getIndexType();
                            PropertyIndexType indexType = getIndexType(sIndexType);
                            metadataOperations.add( new PropertyOperations(ni).addAddOperation(p.getName(),dataType,indexType));
                        }
                    }
                    if (virtualProperties != null) {
                        PropertyOperations po = new PropertyOperations(ni);
                        for ( int j = 0; j < virtualProperties.length(); j++) {
                        	JSONObject p = virtualProperties.getJSONObject(j);
                        	String pname = p.getString("name");
                        	// The node virtual value keeps its JSON type, while the edge virtual
                        	// value read for edge labels below must be a string.
                        	Object value = p.get("value");
                        	po.addAddOperation(pname,value);
                        }
                        if ( po.propertyOperationCollection.size() > 0 ) {
                            metadataOperations.add(po);
                        }
                    }
                }
            }
            // Loaded after the node types, as in the wrapper path, into the same map.
            if ( edgeProperties != null ) {
                for ( int i = 0; i < edgeProperties.length(); i++) {
                    JSONObject n = edgeProperties.getJSONObject(i);
                    String name = n.getString("name");
                    String type = n.getString("type");
                    long c = n.getLong("count");
                    props.put(name, new NodeOrEdgeProperty(name,type,c));
                }
            }
            if ( edgeLabels != null ) {
                for ( int i = 0; i < edgeLabels.length(); i++) {
                    JSONObject n = edgeLabels.getJSONObject(i);
                    String label = n.getString("label");
                    n.getLong("count");
                    JSONArray properties = getJSONArraySafely(n,"properties");
                    JSONArray virtualProperties = getJSONArraySafely(n, "virtualProperties");
                    JSONArray nodesTypes = getJSONArraySafely(n,"nodesTypes");
                    if ( nodesTypes == null || nodesTypes.length() == 0 ) {
                        // skip this relationship type
                        continue;
                    }

                    // One edge per fromType/toType pair.
                    for ( int k = 0; k < nodesTypes.length(); k++) {
                        String fromNodeId = nodesTypes.getJSONObject(k).getString("fromType");
                        String toNodeId = nodesTypes.getJSONObject(k).getString("toType");            
                        NodeIdentifier fromNode = new NodeIdentifier(fromNodeId);
                        NodeIdentifier toNode = new NodeIdentifier(toNodeId);
                        // The label's extraData is re-read and converted for each pair, so each
                        // edge gets its own map with the same contents.
                        JSONObject extraJson = getJSONObjectSafely(n,"extraData");
                        Map<String,Object> extraData = getMapFromJSONObject(extraJson);
                        EdgeIdentifier ei = new EdgeIdentifier(label, fromNode, toNode,extraData);
                        // toString(3) pretty-prints the extra data with a three-space indent.
                        log.error("extra for edge label=" + label + "," + (extraJson == null ? "null" : extraJson.toString(3)));
                        metadataOperations.add(new AddOperation(ei));

                        PropertyOperations po = new PropertyOperations(ei);
                        if ( properties != null ) {
                            for ( int j = 0; j < properties.length(); j++) {
                                JSONObject p = properties.getJSONObject(j);
                                String pname = p.getString("name");
                                // Same unchecked lookup as for node properties; a missing name
                                // throws inside the try.
                                NodeOrEdgeProperty edgeProperty = props.get(pname);
                                String dataType = edgeProperty.getType();
                                po.addAddOperation(pname, dataType);
                            }
                        }
                        if ( virtualProperties != null ) {
                            for ( int j = 0; j < virtualProperties.length(); j++) {
                            	JSONObject p = virtualProperties.getJSONObject(j);
                            	String pname = p.getString("name");
                            	String value = p.getString("value");
                            	po.addAddOperation(pname,value);
                            }
                        }
                        metadataOperations.add(po);
                    }
                }

            }
            return metadataOperations;
        }
        catch (RuntimeException e) {
            StringWriter w = new StringWriter();
            PrintWriter pw = new PrintWriter(w);
            e.printStackTrace(pw);
            log.error(w.toString());
            log.error("exception:",e);
            throw e;
        }
    }

    /**
     * Copies the top-level keys into a TreeMap, so the result is sorted by key. Nested objects and
     * arrays stay org.json values, and a null argument gives an empty map. Any exception during
     * the copy is swallowed, returning the entries copied so far.
     */
    public static Map<String,Object> getMapFromJSONObject(JSONObject j) {
        Map<String,Object> map = new TreeMap<String,Object>();
        try {
            if ( j != null ) {
                Iterator<String> it = j.keys();
                while(it.hasNext()) {
                    String key = it.next();
                    map.put(key, j.get(key));
                }
            }
        } catch (Exception e) {
        }
        return map;
    }

    /**
     * Case-sensitive exact match against four names: "EXACT" gives EXACT, while "exact", null or
     * any other text gives null.
     */
    public static PropertyIndexType getIndexType(String s) {
        PropertyIndexType indexType = null;
        if ( "NULL".equals(s)) {
            indexType = PropertyIndexType.NULL;
        } else if ( "NONE".equals(s)) {
            indexType = PropertyIndexType.NONE;
        } else if ( "EXACT".equals(s)) {
            indexType = PropertyIndexType.EXACT;
        } else if ( "CASEINSENSITIVE".equals(s)) {
            indexType = PropertyIndexType.CASEINSENSITIVE;
        }
        return indexType;
    }

    /**
     * Returns null instead of throwing when the key is absent, its value is not an array, or the
     * object itself is null, so callers only test for null.
     */
    public static JSONArray getJSONArraySafely(JSONObject j, String key) {
        JSONArray returnObject = null;
        try {
            returnObject = j.getJSONArray(key);
        } catch (Exception e) {
        }
        return returnObject;
    }
    /**
     * Same null-on-failure contract as the array helper, for nested objects.
     */
    public static JSONObject getJSONObjectSafely(JSONObject j, String key) {
        JSONObject returnObject = null;
        try {
            returnObject = j.getJSONObject(key);
        } catch (Exception e) {
        }
        return returnObject;
    }

    /**
     * A null argument leaves the identifier's existing extra data in place; otherwise it is
     * replaced by a new HashMap holding every top-level pair, with values kept as org.json returns
     * them.
     */
    public static void setExtraData(GraphElementIdentifier gi, JSONObject extraData) {
        if ( extraData == null ) {
            return;
        }
        gi.extraData = new HashMap<String,Object>();
        Iterator<String> it = extraData.keys();
        while(it.hasNext()) {
            String key = it.next();
            Object value = extraData.get(key);   // should I check for JSONObject & JSONArray?
            gi.extraData.put(key,value);
        }
    }

	public MetadataQueryMonitorWrapper getMetadataQueryMonitorWrapper() {
		return metadataQueryMonitorWrapper;
	}

}
