/*
 * Wraps a node and memoizes its edge iterables by direction, edge label and other-node type, so
 * repeated traversals of the same edges can reuse one CachingIterable instead of reading them
 * again. Node data and properties are read and written through the wrapped node; the constructor
 * also copies id, type, name and stpId into the inherited fields. Both caches start null and are
 * built lazily on the first getEdges call for each direction.
 */
package com.g1.dcg.graph;

import com.g1.dcg.graph.neo4j.NeoNodeInterface;
import com.g1.dcg.graph.util.CachingIterable;
import com.g1.dcg.graph.util.CloseableIterable;

import java.util.HashMap;
import java.util.Map;

import org.neo4j.graphdb.Node;

public class CachingNode extends DcgNode implements NeoNodeInterface {

	private final NodeInterface node;
	/**
	 * Outer key is the edge label and inner key is the other-node type; the map stays null until
	 * the first outgoing lookup.
	 */
	private Map<String/*label*/, Map<String/*otherNodeType*/, CachingIterable<EdgeInterface>>> outgoingIterables = null;
	private Map<String/*label*/, Map<String/*otherNodeType*/, CachingIterable<EdgeInterface>>> incomingIterables = null;

	CachingNode(NodeInterface n) {
		super(n.getId());
		type = n.getType();
		name = n.getName();
		stpId = n.getStpId();
		node = n;
	}

	/**
	 * The caller passes a freshly opened iterable and always gives up ownership of it: it either
	 * becomes the source of a new cached CachingIterable or is closed at once. Example:
	 * getEdges(it1, "KNOWS", "Person", false) caches a CachingIterable over it1; a second call
	 * with it2 and the same keys, while that entry is still available, closes it2 and returns the
	 * first entry.
	 */
	public CloseableIterable<EdgeInterface> getEdges(CloseableIterable<EdgeInterface> iterable, String edgeLabel, String otherNodeType, boolean isIncoming) {

		Map<String/*label*/, Map<String/*otherNodeType*/, CachingIterable<EdgeInterface>>> mapsByLabel;
		if (isIncoming) {
			if (incomingIterables == null) {
				incomingIterables = new HashMap<>();
			}
			mapsByLabel = incomingIterables;
		} else {
			if (outgoingIterables == null) {
				outgoingIterables = new HashMap<>();
			}
			mapsByLabel = outgoingIterables;
		}
		Map<String/*otherNodeType*/, CachingIterable<EdgeInterface>> iterablesByOtherType = mapsByLabel.get(edgeLabel);
		if (iterablesByOtherType == null) {
			iterablesByOtherType = new HashMap<>();
			mapsByLabel.put(edgeLabel, iterablesByOtherType);
		}
		CachingIterable<EdgeInterface> result = iterablesByOtherType.get(otherNodeType);
		// An entry that is no longer available is replaced rather than reused. HashMap also
		// accepts a null label or type as an ordinary key.
		if (result == null || !result.isAvailable()) {
			// no usable cached iterable, so cache a new one over the given iterable
			result = new CachingIterable<>(iterable);
			iterablesByOtherType.put(otherNodeType, result);
		} else {
			iterable.close();
		}
		return result;
	}

	@Override
	public String[] getMergeFromStpIds() {
		return node.getMergeFromStpIds();
	}

	@Override
	public boolean isVirtual() {
		return node.isVirtual();
	}

	@Override
	public String getUser() {
		return node.getUser();
	}

	@Override
	public String getSupersededByUser() {
		return node.getSupersededByUser();
	}

	@Override
	public String getStpId() {
		// Reads from the wrapped node rather than the copy taken in the constructor, so a later
		// change on that node shows here.
		return node.getStpId();
	}

	@Override
	public String getParentRelationship() {
		return node.getParentRelationship();
	}

	@Override
	public String getParentStpId() {
		return node.getParentStpId();
	}

	@Override
	public String getMasterStpId() {
		return node.getMasterStpId();
	}

	@Override
	public String getCreateEvent() {
		return node.getCreateEvent();
	}

	@Override
	public Long getStartTimestamp() {
		return node.getStartTimestamp();
	}

	@Override
	public long getStartTimestamp(long defaultStartTime) {
		return node.getStartTimestamp(defaultStartTime);
	}

	@Override
	public long getStartTimestampNanos() {
		return node.getStartTimestampNanos();
	}

	@Override
	public Long getEndTimestamp() {
		return node.getEndTimestamp();
	}

	@Override
	public long getEndTimestamp(long defaultEndTime) {
		return node.getEndTimestamp(defaultEndTime);
	}

	@Override
	public long getEndTimestampNanos() {
		return node.getEndTimestampNanos();
	}

	@Override
	public int size() {
		return node.size();
	}

	@Override
	public boolean isEmpty() {
		return node.isEmpty();
	}

	@Override
	public boolean containsKey(String key) {
		return node.containsKey(key);
	}

	@Override
	public Object get(String key) {
		return node.get(key);
	}

	@Override
	public void put(String key, Object value) {
		node.put(key, value);
	}

	@Override
	public Object getProperty(String property) {
		return node.getProperty(property);
	}

	@Override
	public void setProperty(String key, Object value) {
		node.setProperty(key, value);
	}

	@Override
	public void remove(String key) {
		node.remove(key);
	}

	@Override
	public void putAll(Map<String, ?> properties) {
		node.putAll(properties);
	}

	@Override
	public Iterable<String> keySet() {
		return node.keySet();
	}

	@Override
	public Iterable<String> keySet(CachingSecurity cachingSecurity) {
		return node.keySet(cachingSecurity);
	}

	@Override
	public Map<String, Object> attributes() {
		return node.attributes();
	}

	@Override
	public Map<String, Object> attributes(CachingSecurity cachingSecurity) {
		return node.attributes(cachingSecurity);
	}

	@Override
	public Node getNode() {
		// Only a Neo4j-backed wrapped node can supply the underlying Node; any other kind raises
		// IllegalArgumentException naming its class.
		if (node instanceof NeoNodeInterface) {
			return ((NeoNodeInterface)node).getNode();
		} else {
			throw new IllegalArgumentException("Node not instance of NeoNodeInterface: " + node.getClass() + " " + node);
		}
	}

}
