/*
 * Builds a Cypher query string from a visual Pattern of nodes and edges, and carries it with a
 * parameter map and a row limit. The constructor borrows the named graph read-only just long
 * enough to read its schema. parseQueryScript then writes count-constrained MATCH ... WITH
 * prefixes, one MATCH over the required edges, WHERE conditions for types and filters, OPTIONAL
 * MATCH clauses for edges with minCount 0, NOT patterns for edges with maxCount 0, and finally
 * RETURN and LIMIT. While filters are rendered, getValue records the schema type of each
 * parameter-bound value in inputDataDataTypes. setInputDataMap later uses those types to turn
 * caller-supplied strings into date, time or datetime objects in the data map. The WHERE helpers
 * pass a whereAdded flag between them, so the first condition opens WHERE and later ones join with
 * AND.
 */
package com.g1.dcg.graph.visualquery;

import com.g1.dcg.graph.AutoReturningGraph;
import com.g1.dcg.graph.AutoReturningGraphEngine;
import com.g1.dcg.graph.GraphEngine;
import com.g1.dcg.graph.GraphException;
import com.g1.dcg.graph.metadata.impl.GraphMetadataImpl;
import com.g1.dcg.graph.metadata.impl.TypedGraphPropertyImpl;
import com.g1.dcg.graph.query.Query;
import com.g1.dcg.graph.util.StringUtil;
import com.g1.dcg.stage.DataMap;
import com.pb.spectrum.api.datetime.Date;
import com.pb.spectrum.api.datetime.DateTime;
import com.pb.spectrum.api.datetime.Time;
import com.pb.spectrum.platform.server.common.data.DefaultDataMapFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Converts a {@link Pattern} into a cypher query.
 */
public class PatternQueryModelCypherQuery extends AbstractQueryModelQuery {

	static final String NODE = "Node";
	static final String EDGE = "Edge";

	/**
	 * Cypher text built once in the constructor; getScript returns it unchanged.
	 */
	private final String script;
	private final DataMap dataMap;
	private final Long limit;
	/**
	 * Maps a parameter name, as used in data['name'] in the script, to the schema type of the
	 * property it is compared with; getValue fills it during parsing and setInputDataMap reads it.
	 */
	private Map<String, String> inputDataDataTypes;

	/**
	 * Parsing runs eagerly, so any exception from the schema lookup or from building the script
	 * comes out of the constructor. queryLimit becomes getLimit() and, when positive, the LIMIT
	 * clause.
	 */
	PatternQueryModelCypherQuery(Pattern pattern, String graphName, AutoReturningGraphEngine graphEngine, long queryLimit) {
		// This map must exist before parsePatternQuery runs, because getValue writes parameter
		// types into it while the script is built.
		inputDataDataTypes = new HashMap<>();

		if (pattern == null) {
			throw new GraphException("No pattern defined");
		}

		// The returned QueryImpl supplies an empty data map, which this object keeps and
		// setInputDataMap fills later.
		Query query = parsePatternQuery(pattern, graphName, graphEngine, queryLimit);
		this.script = query.getScript();
		this.dataMap = query.getDataMap();
		this.limit = query.getLimit();
	}

	/**
	 * Puts each input under its name into the data map that the script reads as data['name']. If
	 * getValue recorded a date, time or datetime type for that name, the value must be a String
	 * and is parsed with the matching valueOf; any other value is stored unchanged. Null or empty
	 * input is ignored.
	 */
	public void setInputDataMap(InputData inputData) {
		// convert the string values to object for data map
		if ((inputData != null) && (inputData.input != null) && !inputData.input.isEmpty()) {
			for (Input i : inputData.input) {
				// Names never seen as parameters get an empty type and fall through to the default
				// branch.
				String dataType = inputDataDataTypes.getOrDefault(i.name, "");
				Object value;
				switch (dataType) {
					case "date":
						value = Date.valueOf((String) i.value);
						break;
					case "time":
						value = Time.valueOf((String) i.value);
						break;
					case "datetime":
						value = DateTime.valueOf((String) i.value);
						break;
					default:
						value = i.value;
						break;
				}
				getDataMap().put(i.name, value);
			}
		}
	}

	/**
	 * The graph is held only while the schema is read; try-with-resources closes it even if
	 * building the script throws.
	 */
	private Query parsePatternQuery(Pattern pattern, String graphName, AutoReturningGraphEngine graphEngine, long limit) {
		String script;
		try (AutoReturningGraph graph = graphEngine.borrowGraph(graphName, false, false, GraphEngine.AccessMode.READ_ONLY)) {
			GraphMetadataImpl graphMetadata = graph.getGraphMetadataManager().getGraphSchema();
			script = parseQueryScript(pattern, graphMetadata, limit);
		}

		return new QueryImpl(script, limit);
	}

	/**
	 * Assembles the script in one pass over a StringBuilder, in this order: count prefixes, MATCH,
	 * WHERE for the required part, OPTIONAL MATCH, further WHERE conditions, RETURN, then LIMIT.
	 * Example: a non-fixed-direction outgoing edge e1 with counts 1..1 from a:Person to b:Company,
	 * labelled WORKS_AT, with everything included, gives MATCH
	 * (a:Person)-[e1:WORKS_AT]->(b:Company) RETURN a, b, e1. The order of nodes after RETURN
	 * follows set iteration.
	 */
	private String parseQueryScript(Pattern pattern, GraphMetadataImpl graphMetadata, Long limit) { //NOSONAR
		StringBuilder query = new StringBuilder();

		prependCountMatchClauses(query, pattern, graphMetadata);

		query.append("MATCH ");

		boolean firstMatchAdded = false;

		// Nodes that may appear after RETURN; targets of NOT edges are removed later because MATCH
		// never binds them.
		Set<String> selectNodes = new HashSet<>(pattern.nodes.keySet());
		if ((pattern.edges == null) || (pattern.edges.size() <= 0)) {

			// Without edges nothing joins several nodes, so more than one node is rejected.
			if (pattern.nodes.size() > 1) {
				throw new GraphException("Only single node supported without Edges");
			}

			// just get the single node returned
			boolean whereAdded = false;
			Map<String, List<String>> typesMap = new HashMap<>();
			for (String node : pattern.nodes.keySet()) {
				query.append("(").append(node);
				QueryNode queryNode = pattern.nodes.get(node);
				// A single type is written as a label. Several types are kept in typesMap and
				// become an OR condition in the WHERE clause instead.
				if (queryNode.types.size() == 1) {
					query.append(":").append(queryNode.types.get(0));
				} else if (queryNode.types.size() > 1) {
					List<String> types = new ArrayList<>();
					for (EntityType type : queryNode.types) {
						types.add(type.toString());
					}
					typesMap.put(node, types);
				}
				query.append(")");
			}

			// Type conditions come first, so the first one opens WHERE and the node filters that
			// follow join with AND.
			for (String node : typesMap.keySet()) {
				List<String> expressions = typesMap.get(node);
				whereAdded = addWhereClauseOrTypes(query, node, expressions, whereAdded);
			}

			for (String node : pattern.nodes.keySet()) {
				QueryNode queryNode = pattern.nodes.get(node);
				if ((queryNode.filters != null) && ((queryNode.filters.expressions != null) && (queryNode.filters.expressions.size() > 0))) {
					whereAdded = addWhereClause(query, node, queryNode.filters, whereAdded, graphMetadata, true);
				}
			}
			// The helpers leave the parenthesis after WHERE open; it is closed once here.
			if (whereAdded) {
				query.append(")");
			}

			query.append(" RETURN ");
			boolean hasFirstSelect = false;
			for (String node : pattern.nodes.keySet()) {
				if (pattern.nodes.get(node).includeInResults) {
					if (hasFirstSelect) {
						query.append(", ");
					}
					query.append(node);
					hasFirstSelect = true;
				}
			}
		} else {
			List<String> notEdges = new ArrayList<>();
			List<String> optionalEdges = new ArrayList<>();
			Set<String> startNodes = new HashSet<>();
			Set<String> endNodes = new HashSet<>();
			// Edges are walked in the order getSortedEdgeKeys returns, and the direction swap
			// below depends on that order.
			List<String> edgeKeys = getSortedEdgeKeys(pattern.edges);
			// Nodes whose variable has already been written with its type, so that each node's
			// type is written at most once.
			Set<String> nodesAdded = new HashSet<>();
			Map<String, List<String>> typesMap = new HashMap<>();

			for (String edge : edgeKeys) {
				QueryEdge queryEdge = pattern.edges.get(edge);

				// Edges with both counts non-zero are required and go into the MATCH. Otherwise
				// maxCount 0 marks a NOT edge, and minCount 0 marks an optional edge.
				if ((queryEdge.maxCount != 0) && (queryEdge.minCount != 0)) {
					if (firstMatchAdded) {
						query.append(",");
					} else {
						firstMatchAdded = true;
					}
					boolean changeDirection = false;

					// reverse this edge when neither end is a start node yet but its target is already an end node
					if (!startNodes.contains(queryEdge.fromNode) && !startNodes.contains(queryEdge.toNode)) {
						if (endNodes.contains(queryEdge.toNode)) {
							changeDirection = true;
						}
					}

					// The swap is written back into the Pattern's QueryEdge. Example: after e1
					// gives (a)->(b), the outgoing edge e2 from c to b has neither end in
					// startNodes and has b in endNodes. It becomes incoming from b and is written
					// (b)<-[e2]-(c).
					if (changeDirection) {
						String fromNode = queryEdge.fromNode;
						String toNode = queryEdge.toNode;
						// swap the direction
						switch (queryEdge.direction) {
							case "both":
								// nothing to do - this runs in both directions anyway
								break;
							case "incoming":
								queryEdge.direction = "outgoing";
								break;
							default:
								queryEdge.direction = "incoming";
								break;
						}
						queryEdge.fromNode = toNode;
						queryEdge.toNode = fromNode;
					}

					query.append("(").append(queryEdge.fromNode); //NOSONAR
					if (!nodesAdded.contains(queryEdge.fromNode)) {
						QueryNode fromQueryNode = pattern.nodes.get(queryEdge.fromNode);

						if (fromQueryNode.types.size() == 1) {
							query.append(":").append(fromQueryNode.types.get(0));
						} else if (fromQueryNode.types.size() > 1) {
							List<String> types = new ArrayList<>();
							for (EntityType type : fromQueryNode.types) {
								types.add(type.toString()); //NOSONAR
							}
							typesMap.put(queryEdge.fromNode, types);
						}
						nodesAdded.add(queryEdge.fromNode);
					}
					startNodes.add(queryEdge.fromNode);
					endNodes.add(queryEdge.toNode);
					// Both 'both' and 'incoming' start with <-, but only 'incoming' ends without
					// an arrow, so 'both' is written <-[..]->. Any other direction value is
					// written as outgoing.
					switch (queryEdge.direction) {
						case "both":
						case "incoming":
							query.append(")<-[");
							break;
						default:
							query.append(")-[");
							break;
					}
					query.append(edge);
					// Several labels are written as alternatives separated by |, as in :A|B.
					if (queryEdge.labels.size() == 1) {
						query.append(":").append(queryEdge.labels.get(0)); //NOSONAR
					} else if (queryEdge.labels.size() > 1) {
						query.append(":");
						boolean hasFirstLabel = false;
						for (Label label : queryEdge.labels) {
							if (hasFirstLabel) {
								query.append("|");
							}
							query.append(label);
							hasFirstLabel = true;
						}
					}
					switch (queryEdge.direction) {
						case "incoming":
							query.append("]-(");
							break;
						default:
							query.append("]->(");
							break;
					}
					query.append(queryEdge.toNode);
					if (!nodesAdded.contains(queryEdge.toNode)) {
						QueryNode toQueryNode = pattern.nodes.get(queryEdge.toNode);
						if (toQueryNode.types.size() == 1) {
							query.append(":").append(toQueryNode.types.get(0)); //NOSONAR
						} else if (toQueryNode.types.size() > 1) {
							List<String> types = new ArrayList<>();
							for (EntityType type : toQueryNode.types) {
								types.add(type.toString());
							}
							typesMap.put(queryEdge.toNode, types);
						}
						nodesAdded.add(queryEdge.toNode);
					}
					query.append(")");
				} else if (queryEdge.maxCount == 0) { //NOSONAR - zero count means not query
					notEdges.add(edge); //NOSONAR
				} else {
					optionalEdges.add(edge); //NOSONAR
				}

				//If nodes hasn't been added execute the below statement.
				//This would apply to both optional and not queries
				if (!nodesAdded.contains(queryEdge.fromNode)) {
					// The comma makes the start node a separate pattern in the same MATCH, so the
					// later OPTIONAL MATCH or NOT clause can refer to its variable.
					if (firstMatchAdded) {
						query.append(",");
					} else {
						firstMatchAdded = true;
					}
					query.append("(").append(queryEdge.fromNode);
					QueryNode fromQueryNode = pattern.nodes.get(queryEdge.fromNode);
					if (fromQueryNode.types.size() == 1) {
						query.append(":").append(fromQueryNode.types.get(0));
					} else if (fromQueryNode.types.size() > 1) {
						List<String> types = new ArrayList<>();
						for (EntityType type : fromQueryNode.types) {
							types.add(type.toString());
						}
						typesMap.put(queryEdge.fromNode, types);
					}
					nodesAdded.add(queryEdge.fromNode);
					query.append(")");
				}
				// This is recorded for optional and NOT edges too, so later edges that share this
				// node are not reversed.
				startNodes.add(queryEdge.fromNode);
				// if this is a not query remove these nodes from the result set
				if (queryEdge.maxCount == 0) {
					selectNodes.remove(queryEdge.toNode);
				}
			}

			// Shared by all the clauses that follow; false means the next condition must open a
			// new WHERE.
			boolean whereAdded = false;
			Set<String> nodesFiltered = new HashSet<>();
			// With optional or NOT edges, filters on nodes already in the main MATCH are written
			// before OPTIONAL MATCH so they restrict the required rows. nodesFiltered stops them
			// from being written again further down.
			if (optionalEdges.size() > 0 || notEdges.size() > 0) {
				nodesFiltered.addAll(nodesAdded);
				for (String node : nodesFiltered) {
					QueryNode queryNode = pattern.nodes.get(node);
					if ((queryNode.filters != null) && ((queryNode.filters.expressions != null) && (queryNode.filters.expressions.size() > 0))) {
						whereAdded = addWhereClause(query, node, queryNode.filters, whereAdded, graphMetadata, true);
					}
				}

				for (String edge : pattern.edges.keySet()) {
					if (!optionalEdges.contains(edge)) { // filter edges that are neither optional nor not edges
						QueryEdge queryEdge = pattern.edges.get(edge);
						if (!notEdges.contains(edge) && (queryEdge.filters != null) && ((queryEdge.filters.expressions != null) && (queryEdge.filters.expressions.size() > 0))) {
							whereAdded = addWhereClause(query, edge, queryEdge.filters, whereAdded, graphMetadata, false);
						}
					}
				}

				// When an OPTIONAL MATCH follows, the flag is reset so that its conditions open
				// their own WHERE after it.
				if (whereAdded) {
					query.append(")");
					if (optionalEdges.size() > 0) {
						whereAdded = false;
					}
				}
			}

			// Each call adds the edge's end node to nodesAdded, so that node's filters are written
			// by the loop over nodesAdded below.
			for (String edge : optionalEdges) {
				addOptionalMatch(query, pattern, edge, nodesAdded, typesMap);
			}

			// addNotEdgeClause always returns true, so any condition after a NOT edge joins with
			// AND.
			for (String edge : notEdges) {
				QueryEdge queryEdge = pattern.edges.get(edge);
				whereAdded = addNotEdgeClause(query, edge, queryEdge, pattern, graphMetadata, whereAdded);
			}

			for (String node : typesMap.keySet()) {
				List<String> expressions = typesMap.get(node);
				whereAdded = addWhereClauseOrTypes(query, node, expressions, whereAdded);
			}

			// Catches nodes not filtered earlier. With no optional or NOT edges this is every
			// matched node; otherwise it is the end nodes bound by OPTIONAL MATCH.
			for (String node : nodesAdded) {
				if (!nodesFiltered.contains(node)) {
					QueryNode queryNode = pattern.nodes.get(node);
					if ((queryNode.filters != null) && ((queryNode.filters.expressions != null) && (queryNode.filters.expressions.size() > 0))) {
						whereAdded = addWhereClause(query, node, queryNode.filters, whereAdded, graphMetadata, true);
					}
				}
			}

			for (String edge : pattern.edges.keySet()) {
				QueryEdge queryEdge = pattern.edges.get(edge);
				if (((optionalEdges.size() == 0) && (notEdges.size() == 0)) || optionalEdges.contains(edge) || notEdges.contains(queryEdge)) { // filter optional edges, or all edges when there are none of the other kinds
					if (queryEdge.filters != null) {
						if ((queryEdge.filters.expressions != null) && (queryEdge.filters.expressions.size() > 0)) {
							whereAdded = addWhereClause(query, edge, queryEdge.filters, whereAdded, graphMetadata, false);
						}
					}
				}
			}

			// Closes the parenthesis left open by whichever helper opened the last WHERE.
			if (whereAdded) {
				query.append(")");
			}

			query.append(" RETURN ");
			boolean hasFirstSelect = false;
			// Iteration order of the set is unspecified, so the order of returned columns can vary
			// between runs.
			for (String node : selectNodes) {
				if (pattern.nodes.get(node).includeInResults) {
					if (hasFirstSelect) {
						query.append(", ");
					}
					query.append(node);
					hasFirstSelect = true;
				}
			}
			// Edges with maxCount 0 appear only inside NOT patterns and have no variable, so they
			// are never returned.
			for (String edge : pattern.edges.keySet()) {
				QueryEdge queryEdge = pattern.edges.get(edge);
				if (queryEdge.maxCount != 0) {
					if (pattern.edges.get(edge).includeInResults) {
						if (hasFirstSelect) {
							query.append(", ");
						}
						query.append(edge);
						hasFirstSelect = true;
					}
				}
			}
		}
		// LIMIT is appended only for a positive limit; zero or a negative value means no limit
		// clause.
		if (limit > 0L) {
			query.append(" LIMIT ").append(limit);
		}
		return query.toString();
	}

	/**
	 * Writes an OPTIONAL MATCH for one edge, with the same arrows as the main MATCH. The start
	 * node is written without a type because the main MATCH already binds it. The end node gets
	 * its single label here, or its type list goes into typesMap for the later WHERE. The end node
	 * is then recorded in nodesAdded.
	 */
	void addOptionalMatch(StringBuilder query, Pattern pattern, String edge, Set<String> nodesAdded, Map<String, List<String>> typesMap) { //NOSONAR
		query.append(" OPTIONAL MATCH ");
		QueryEdge queryEdge = pattern.edges.get(edge);
		query.append("(").append(queryEdge.fromNode);
		switch (queryEdge.direction) {
			case "both":
			case "incoming":
				query.append(")<-[");
				break;
			default:
				query.append(")-[");
				break;
		}
		query.append(edge);
		if (queryEdge.labels.size() == 1) {
			query.append(":").append(queryEdge.labels.get(0));   //NOSONAR
		} else if (queryEdge.labels.size() > 1) {
			query.append(":");
			boolean hasFirstLabel = false;
			for (Label label : queryEdge.labels) {
				if (hasFirstLabel) {
					query.append("|");
				}
				query.append(label);
				hasFirstLabel = true;
			}
		}
		switch (queryEdge.direction) {
			case "incoming":
				query.append("]-(");
				break;
			default:
				query.append("]->(");
				break;
		}
		query.append(queryEdge.toNode);
		QueryNode toQueryNode = pattern.nodes.get(queryEdge.toNode);
		if (toQueryNode.types.size() == 1) {
			query.append(":").append(toQueryNode.types.get(0));
		} else if (toQueryNode.types.size() > 1) {
			List<String> types = new ArrayList<>();
			for (EntityType type : toQueryNode.types) {
				types.add(type.toString());
			}
			typesMap.put(queryEdge.toNode, types);
		}
		nodesAdded.add(queryEdge.toNode);
		query.append(")");
	}

	/**
	 * For each fixed-direction edge with non-zero counts, writes MATCH pattern [WHERE ...] WITH
	 * from, count(pattern) as name WHERE name ..., so only start nodes with the required number of
	 * such edges reach the main MATCH. WITH passes only the start node forward. Example: edge r
	 * from a to b with minCount 2 and maxCount 5, and no types or filters, gives MATCH
	 * (a)-[r]->(b) WITH a, count((a)-[r]->(b)) as rX WHERE rX >= 2 AND rX <= 5.
	 */
	StringBuilder prependCountMatchClauses(StringBuilder query, Pattern pattern, GraphMetadataImpl graphMetadata) { //NOSONAR
		if (pattern.edges == null) {
			return query;
		}
		for (String edge : pattern.edges.keySet()) {
			QueryEdge queryEdge = pattern.edges.get(edge);
			if (queryEdge.isFixedDirection() && (queryEdge.minCount != 0) && (queryEdge.maxCount != 0)) {


				// Created fresh for each edge, so these type conditions apply only to this prefix.
				Map<String, List<String>> typesMap = new HashMap<>();

				query.append("MATCH ").append("(").append(queryEdge.fromNode);
				QueryNode fromQueryNode = pattern.nodes.get(queryEdge.fromNode);
				if (fromQueryNode.types.size() == 1) {
					query.append(":").append(fromQueryNode.types.get(0));
				} else if (fromQueryNode.types.size() > 1) {
					List<String> types = new ArrayList<>();
					for (EntityType type : fromQueryNode.types) {
						types.add(type.toString());
					}
					typesMap.put(queryEdge.fromNode, types);
				}
				switch (queryEdge.direction) {
					case "both":
					case "incoming":
						query.append(")<-[");
						break;
					default:
						query.append(")-[");
						break;
				}
				query.append(edge);
				if (queryEdge.labels.size() == 1) {
					query.append(":").append(queryEdge.labels.get(0));
				} else if (queryEdge.labels.size() > 1) {
					query.append(":");
					boolean hasFirstLabel = false;
					for (Label label : queryEdge.labels) {
						if (hasFirstLabel) {
							query.append("|");
						}
						query.append(label);
						hasFirstLabel = true;
					}
				}

				switch (queryEdge.direction) {
					case "incoming":
						query.append("]-(");
						break;
					default:
						query.append("]->(");
						break;
				}
				query.append(queryEdge.toNode);
				QueryNode toQueryNode = pattern.nodes.get(queryEdge.toNode);
				if (toQueryNode.types.size() == 1) {
					query.append(":").append(toQueryNode.types.get(0));
				} else if (toQueryNode.types.size() > 1) {
					List<String> types = new ArrayList<>();
					for (EntityType type : toQueryNode.types) {
						types.add(type.toString());
					}
					typesMap.put(queryEdge.toNode, types);
				}

				boolean whereAdded = false;
				for (String node : typesMap.keySet()) {
					// Before the first condition the end-node parenthesis is still open, so it is
					// closed here. The ) written before WITH then closes the WHERE parenthesis
					// instead.
					if (!whereAdded) {
						query.append(")");
					}
					List<String> expressions = typesMap.get(node);
					whereAdded = addWhereClauseOrTypes(query, node, expressions, whereAdded);
				}

				QueryNode queryNode = pattern.nodes.get(queryEdge.toNode);
				if ((queryNode.filters != null) && ((queryNode.filters.expressions != null) && (queryNode.filters.expressions.size() > 0))) {
					if (!whereAdded) {
						query.append(")");
					}
					whereAdded = addWhereClause(query, queryEdge.toNode, queryNode.filters, whereAdded, graphMetadata, true);
				}

				if (queryEdge.filters != null) {
					if ((queryEdge.filters.expressions != null) && (queryEdge.filters.expressions.size() > 0)) {
						if (!whereAdded) {
							query.append(")");
						}
						whereAdded = addWhereClause(query, edge, queryEdge.filters, whereAdded, graphMetadata, false);
					}
				}

				// This ) closes either the end-node pattern, when no condition was added, or the
				// open WHERE parenthesis.
				query.append(") WITH ").append(queryEdge.fromNode).append(", count((").append(queryEdge.fromNode);
				switch (queryEdge.direction) {
					case "both":
					case "incoming":
						query.append(")<-[");
						break;
					default:
						query.append(")-[");
						break;
				}
				query.append(edge);
				// The count pattern repeats only the variables, without labels or types.
				switch (queryEdge.direction) {
					case "incoming":
						query.append("]-(");
						break;
					default:
						query.append("]->(");
						break;
				}
				query.append(queryEdge.toNode).append(")) as ");
				String varName = getUniqueName(edge, pattern);

				// Conditions by counts: min 3 and max 3 gives = 3; min 4 and max 2 gives >= 4; min
				// 2 and max 5 gives >= 2 AND <= 5. Any other case, such as min 1 and max 3, gives
				// <= 3.
				if ((queryEdge.minCount > 1) && (queryEdge.minCount == queryEdge.maxCount)) {
					query.append(varName).append(" WHERE ").append(varName).append(" = ").append(queryEdge.minCount).append(" ");
				} else if ((queryEdge.minCount > 1) && (queryEdge.minCount > queryEdge.maxCount)) {
					query.append(varName).append(" WHERE ").append(varName).append(" >= ").append(queryEdge.minCount).append(" ");
				} else if ((queryEdge.maxCount > 1) && (queryEdge.minCount > 1)) {
					query.append(varName).append(" WHERE ").append(varName).append(" >= ").append(queryEdge.minCount);
					query.append(" AND ").append(varName).append(" <= ").append(queryEdge.maxCount).append(" ");
				} else {
					query.append(varName).append(" WHERE ").append(varName).append(" <= ").append(queryEdge.maxCount).append(" ");
				}
			}
		}
		return query;
	}

	/**
	 * Appends X until the name matches no edge or node key. At least one X is always added, so e1
	 * becomes e1X, or e1XX if e1X is already taken.
	 */
	private String getUniqueName(String name, Pattern pattern) {
		// simple way to ensure unique variable name

		String newName = name;
		boolean matchFound = true;
		while (matchFound) {
			newName = newName + "X";

			if (!pattern.edges.keySet().contains(newName) && !pattern.nodes.keySet().contains(newName)) {
				matchFound = false;
			}
		}
		return newName;
	}

	/**
	 * Appends WHERE (NOT (...)) or AND (NOT (...)) for an edge that must be absent. The edge gets
	 * no variable, and its filters become an inline map {prop:value}, which expresses only
	 * equality whatever operator is set. The end node's filters are mapped the same way, with node
	 * property types. The end node's variable is written only when it has several types, because
	 * the OR type conditions appended inside the pattern must name it. Always returns true.
	 */
	boolean addNotEdgeClause(StringBuilder query, String edge, QueryEdge queryEdge, Pattern pattern, GraphMetadataImpl graphMetadata, boolean whereAdded) {
		Map<String, List<String>> typesMap = new HashMap<>();
		if (!whereAdded) {
			query.append(" WHERE (");
		} else {
			query.append(" AND (");
		}
		query.append("NOT (").append(queryEdge.fromNode);
		QueryNode fromQueryNode = pattern.nodes.get(queryEdge.fromNode);
		if (fromQueryNode.types.size() == 1) {
			query.append(":").append(fromQueryNode.types.get(0));   //NOSONAR
		} else if (fromQueryNode.types.size() > 1) {
			List<String> types = new ArrayList<>();
			for (EntityType type : fromQueryNode.types) {
				types.add(type.toString());
			}
			typesMap.put(queryEdge.fromNode, types);
		}
		switch (queryEdge.direction) {
			case "both":
			case "incoming":
				query.append(")<-[");
				break;
			default:
				query.append(")-[");
				break;
		}

		if (queryEdge.labels.size() == 1) {
			query.append(":").append(queryEdge.labels.get(0));   //NOSONAR
		} else if (queryEdge.labels.size() > 1) {
			query.append(":");
			boolean hasFirstLabel = false;
			for (Label label : queryEdge.labels) {
				if (hasFirstLabel) {
					query.append("|");
				}
				query.append(label);
				hasFirstLabel = true;
			}
		}

		if ((queryEdge.filters != null) && (queryEdge.filters.expressions.size() > 0)) {
			query.append("{");
			boolean first = true;
			for (Expression expression : queryEdge.filters.expressions) {
				if (!first) {
					query.append(",");
				} else {
					first = false;
				}
				query.append(expression.propertyName).append(":").append(getValue(expression, graphMetadata, false));
			}
			query.append("}");
		}

		switch (queryEdge.direction) {
			case "incoming":
				query.append("]-(");
				break;
			default:
				query.append("]->(");
				break;
		}

		QueryNode toQueryNode = pattern.nodes.get(queryEdge.toNode);
		if (toQueryNode.types.size() > 1) {
			query.append(queryEdge.toNode);
		}
		if (toQueryNode.types.size() == 1) {
			query.append(":").append(toQueryNode.types.get(0));   //NOSONAR
		} else if (toQueryNode.types.size() > 1) {
			List<String> types = new ArrayList<>();
			for (EntityType type : toQueryNode.types) {
				types.add(type.toString());
			}
			typesMap.put(queryEdge.toNode, types);
		}

		if ((toQueryNode.filters != null) && (toQueryNode.filters.expressions.size() > 0)) {
			query.append("{");
			boolean first = true;
			for (Expression expression : toQueryNode.filters.expressions) {
				if (!first) {
					query.append(",");
				} else {
					first = false;
				}
				query.append(expression.propertyName).append(":").append(getValue(expression, graphMetadata, true));
			}
			query.append("}");
		}

		for (String node : typesMap.keySet()) {
			List<String> expressions = typesMap.get(node);
			addWhereClauseOrTypes(query, node, expressions, true);
		}

		query.append(")");
		return true;
	}

	/**
	 * On the first condition this opens WHERE ( and leaves it open for the caller; otherwise it
	 * joins with AND. Expressions are ANDed unless the operator is OR with more than one
	 * expression, in which case they are grouped. Example: on node n, first condition, age > 30 OR
	 * city = 'X' gives WHERE ((n.age > 30 OR n.city = 'X'). Returns true.
	 */
	boolean addWhereClause(StringBuilder query, String element, Filter filter, boolean whereAdded, GraphMetadataImpl graphMetadata, boolean isNode) {
		boolean firstExpressionAdded = false;
		boolean isOrList = ((filter.expressions.size() > 1) && "OR".equals(filter.operator));

		if (!whereAdded) {
			query.append(" WHERE (");
			whereAdded = true;
		} else {
			query.append(" AND ");
		}
		for (Expression expression : filter.expressions) {

			if (isOrList) {
				if (!firstExpressionAdded) {
					query.append("(");
				} else {
					query.append(" OR ");
				}
			} else {
				if (firstExpressionAdded) {
					query.append(" AND ");
				}
			}

			addWhereClause(query, element, expression, graphMetadata, isNode);
			firstExpressionAdded = true;
		}
		if (isOrList) {
			query.append(")");
		}
		return whereAdded;
	}

	/**
	 * Maps operator names to Cypher comparisons, and any unlisted name falls to =. Example:
	 * greaterEqual on n.age with 18 gives n.age >= 18. Always returns true.
	 */
	boolean addWhereClause(StringBuilder query, String element, Expression expression, GraphMetadataImpl graphMetadata, boolean isNode) {
		String value = getValue(expression, graphMetadata, isNode);
		switch (expression.operator) {
			case "notEqual":
				query.append(element).append(".").append(expression.propertyName).append(" <> ").append(value);
				break;
			case "greater":
				query.append(element).append(".").append(expression.propertyName).append(" > ").append(value);
				break;
			case "greaterEqual":
				query.append(element).append(".").append(expression.propertyName).append(" >= ").append(value);
				break;
			case "less":
				query.append(element).append(".").append(expression.propertyName).append(" < ").append(value);
				break;
			case "lessEqual":
				query.append(element).append(".").append(expression.propertyName).append(" <= ").append(value);
				break;
			case "startsWith":
				query.append(element).append(".").append(expression.propertyName).append(" STARTS WITH ").append(value);
				break;
			case "endsWith":
				query.append(element).append(".").append(expression.propertyName).append(" ENDS WITH ").append(value);
				break;
			case "contains":
				query.append(element).append(".").append(expression.propertyName).append(" CONTAINS ").append(value);
				break;
			default:
				query.append(element).append(".").append(expression.propertyName).append(" = ").append(value);
				break;
		}
		return true;
	}

	/**
	 * Turns an expression value into Cypher text. A string literal is converted by the schema type
	 * of its property, a non-string literal uses toString, and a non-literal becomes a parameter
	 * reference.
	 */
	private String getValue(Expression expression, GraphMetadataImpl graphMetadata, boolean isNode) {
		String value;
		if (expression.valueIsLiteral()) {
			if (expression.value instanceof String) {
				TypedGraphPropertyImpl graphProperty;
				if (isNode) {
					graphProperty = (TypedGraphPropertyImpl) graphMetadata.getNodeProperties().get(expression.propertyName);
				} else {
					graphProperty = (TypedGraphPropertyImpl) graphMetadata.getEdgeProperties().get(expression.propertyName);
				}
				// For date and datetime literals the number from getTimeInMilliSeconds is written,
				// and for time the number from getMillisOfDay, instead of a quoted string.
				switch (graphProperty.getType()) {
					case "date":
						value = String.valueOf(Date.valueOf((String) expression.value).getTimeInMilliSeconds());
						break;
					case "time":
						value = String.valueOf(Time.valueOf((String) expression.value).getMillisOfDay());
						break;
					case "datetime":
						value = String.valueOf(DateTime.valueOf((String) expression.value).getTimeInMilliSeconds());
						break;
					default:
						// Both StringUtil.replace results are stored back into expression.value
						// before quoteLiteral escapes the text, so the Pattern is changed by this
						// call.
						expression.value = StringUtil.replace((String) expression.value, "\\\\", '\\');
						expression.value = StringUtil.replace((String) expression.value, "\\'", '\'');
						value = quoteLiteral((String) expression.value);
						break;
				}
			} else {
				value = expression.value.toString();
			}
		} else {
			// A non-literal value names a parameter. The script reads it as data['name'], and the
			// property's schema type is recorded for setInputDataMap. Here and for string
			// literals, the property must be present in the schema, because getType() is read from
			// the lookup.
			TypedGraphPropertyImpl graphProperty;
			if (isNode) {
				graphProperty = (TypedGraphPropertyImpl) graphMetadata.getNodeProperties().get(expression.propertyName);
			} else {
				graphProperty = (TypedGraphPropertyImpl) graphMetadata.getEdgeProperties().get(expression.propertyName);
			}
			inputDataDataTypes.put(String.valueOf(expression.value), graphProperty.getType());
			value = "data[" + quoteLiteral(String.valueOf(expression.value)) + "]";
		}
		return value;
	}

	/**
	 * Backslashes are doubled before quotes are escaped, so the backslashes added for quotes are
	 * not doubled again. Example: O'Brien becomes 'O\'Brien'.
	 */
	private static String quoteLiteral(String text) {
		return "'" + text.replace("\\", "\\\\").replace("'", "\\'") + "'";
	}

	/**
	 * Writes the OR of type labels for one element. Example: n with Person and Company on the
	 * first condition gives WHERE ((n:Person OR n:Company), where the inner group is closed and
	 * the outer parenthesis is left for the caller. Later calls add balanced AND (...). Always
	 * returns true.
	 */
	boolean addWhereClauseOrTypes(StringBuilder query, String element, List<String> types, boolean whereAdded) {
		if (!whereAdded) {
			query.append(" WHERE ((");
		} else {
			query.append(" AND (");
		}

		boolean includeOperator = false;
		for (String type : types) {
			if (includeOperator) {
				query.append(" OR ");
			}
			query.append(element).append(":").append(type);
			includeOperator = true;
		}
		query.append(")");

		return true;
	}

	@Override
	public String getScript() {
		return script;
	}

	@Override
	public DataMap getDataMap() {
		return dataMap;
	}

	@Override
	public Long getLimit() {
		return limit;
	}

	/**
	 * Holds the parsed script and limit together with a fresh, empty data map from
	 * DefaultDataMapFactory. The outer constructor takes all three from it.
	 */
	private static class QueryImpl implements Query {
		String script;
		DataMap dataMap;
		Long limit;

		QueryImpl(String script, Long limit) {
			this.dataMap = new DefaultDataMapFactory().create();
			this.script = script;
			this.limit = limit;
		}

		@Override
		public String getScript() {
			return script;
		}

		@Override
		public DataMap getDataMap() {
			return dataMap;
		}

		@Override
		public Long getLimit() {
			return limit;
		}
	}
}
