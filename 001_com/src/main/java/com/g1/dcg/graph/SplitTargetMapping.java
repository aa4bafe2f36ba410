/*
 * Pairs a target node with a growing list of edge mappings, each holding a label, the type at the
 * other end and a direction flag.
 */
package com.g1.dcg.graph;

import java.util.ArrayList;
import java.util.List;

/**
 * A target node together with its edge mappings (label, type of the other node and direction).
 *
 */
public class SplitTargetMapping {
	public final NodeInterface target;
	public final List<EdgeMapping> edgeMappings;

	public SplitTargetMapping(NodeInterface target) {
		this.target = target;
		edgeMappings = new ArrayList<>();
	}

	/**
	 * Copies the given mappings into this object's own list, so later addEdgeMapping calls leave
	 * the caller's list unchanged.
	 */
	public SplitTargetMapping(NodeInterface target, List<EdgeMapping> edgeMappings) {
		this(target);
		this.edgeMappings.addAll(edgeMappings);
	}

	public EdgeMapping addEdgeMapping(String label, String otherType, boolean outgoing) {
		EdgeMapping edgeMapping = new EdgeMapping(label, otherType, outgoing);
		edgeMappings.add(edgeMapping);
		return edgeMapping;
	}

	public static class EdgeMapping {
		public final String label;
		public final String otherType;
		public final boolean isOutgoing;

		public EdgeMapping(String label, String otherType, boolean outgoing) {
			this.label = label;
			this.otherType = otherType;
			this.isOutgoing = outgoing;
		}

		@Override
		public String toString() {
			// Renders the direction around a <master> placeholder. An outgoing knows mapping to
			// vertex prints <master>->knows->vertex; an incoming one prints
			// vertex->knows-><master>.
			return "" + (isOutgoing ?
					"<master>->"+label+"->"+otherType
					: otherType+"->"+label+"-><master>");
		}
	}

	@Override
	public String toString() {
		return ""+target+edgeMappings;
	}
}
