package com.g1.component.graph;

import com.g1.dcg.stage.script.Script;

import java.util.HashMap;
import java.util.Map;

/**
 * The edge configuration settings.
 */
class Edge {
	/** Edge label. */
	String label;
	boolean labelIsLiteral;
	String labelEncoded;
	/** Edge's source node type. */
    public String sourceType;
    /** Edge's target node type. */
    public String targetType;
	String id;
	/**
	 * The encoded form of the id.
	 */
	String idEncoded;
	String source;
	String sourceRelative;
	String sourceEncoded;
	String target;
	String targetRelative;
	String targetEncoded;
	final Map<String, String> /*property name*/ propertyNames = new HashMap<String, String>();
	final Map<String, String> /*field name*/ propertyPaths = new HashMap<String, String>();
	final Map<String, String> /*field name*/ conditionPaths = new HashMap<String, String>();
	final Map<String, Object> edgeOptions = new HashMap<String, Object>();
	boolean initialLoad;
	boolean sourceTargetReversed;
	/** If true, use the value in the sourceType to get the actual type */
	boolean sourceTypeAsFieldValue;
	/** If true, use the value in the targetType to get the actual type */
	boolean targetTypeAsFieldValue;
	String conditionsScript;
	Script script;
	
	WriteToGraphSettings.UpdateOptions getUpdateOption() {
		// During an initial load, existing edges are never overwritten. Otherwise the value comes
		// from edgeOptions and is null when updateExistingItem is not set.
		return initialLoad ? WriteToGraphSettings.UpdateOptions.NEVER_OVERWRITE : (WriteToGraphSettings.UpdateOptions)edgeOptions.get("updateExistingItem");
	}
	
	@Override
    public String toString() {
		// The id part is left out when the id is null or empty. For example, a:1->KNOWS->b:2
		// becomes a:1->KNOWS:e9->b:2 once an id is set.
		return ""+sourceType+':'+source+"->"+label+(id == null || "".equals(id) ? "" : ':'+id)+"->"+targetType+':'+target;
	}
}
