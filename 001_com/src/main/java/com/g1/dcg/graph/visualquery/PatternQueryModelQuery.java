/*
 * Turns a visual Pattern of query nodes and edges into a Gremlin traversal script, once, when the
 * object is built. It borrows a read-only graph to read its schema and detailed metadata, then
 * writes one of three shapes: a single-node query when there are no edges, a linear chain when the
 * sorted edges form one path and no edge has a fixed direction, or a match() query with optional,
 * not and count clauses otherwise. Edge order comes from getSortedEdgeKeys, seeded by the scores
 * from getPreferredStartingNodes. Sorting and reversal change the QueryEdge objects in place, so
 * later steps see the swapped ends and directions. Filter values become quoted literals or
 * data['...'] references.
 */
package com.g1.dcg.graph.visualquery;

import com.g1.dcg.graph.AutoReturningGraph;
import com.g1.dcg.graph.AutoReturningGraphEngine;
import com.g1.dcg.graph.GraphEngine;
import com.g1.dcg.graph.metadata.EdgeLabel;
import com.g1.dcg.graph.metadata.GraphMetadata;
import com.g1.dcg.graph.metadata.NodeType;
import com.g1.dcg.graph.metadata.PropertyIndexType;
import com.g1.dcg.graph.metadata.RelationshipNodesType;
import com.g1.dcg.graph.metadata.impl.GraphMetadataImpl;
import com.g1.dcg.graph.metadata.impl.NodeTypeImpl;
import com.g1.dcg.graph.metadata.impl.TypedGraphPropertyImpl;
import com.g1.dcg.graph.metadata.impl.VirtualNodeTypeImpl;
import com.g1.dcg.graph.query.Query;
import com.g1.dcg.graph.util.StringUtil;
import com.g1.dcg.stage.DataMap;
import com.pb.spectrum.platform.server.common.data.DefaultDataMapFactory;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * This class parses the queries using the pattern model. It builds single
 * traversal queries, match queries and single node queries.
 */
public class PatternQueryModelQuery extends AbstractQueryModelQuery {
    /**
     * Gremlin script built in full by the constructor; getScript hands back this same string.
     */
    private final String script;
    /**
     * Taken from the internal QueryImpl, which creates its own map through DefaultDataMapFactory;
     * non-literal filter values in the script are written as data['name'] lookups.
     */
    private final DataMap dataMap;
    /**
     * Null for every instance, because parsePatternQuery builds its QueryImpl with a null limit.
     */
    private final Long limit;

    /**
     * All parsing happens here, so a null or invalid pattern, or a filter that cannot be written,
     * fails at construction with VisualQueryValidationException. The graph is only borrowed after
     * the null check has passed.
     */
    PatternQueryModelQuery(Pattern pattern, String graphName, AutoReturningGraphEngine graphEngine) {
        if (pattern == null) {
            throw new VisualQueryValidationException("No pattern defined");
        }
        Query query = parsePatternQuery(pattern, graphName, graphEngine);
        script = query.getScript();
        dataMap = query.getDataMap();
        limit = query.getLimit();
    }

    /**
     * validatePattern runs before any graph is borrowed. try-with-resources returns the read-only
     * graph even when script building throws. The schema supplies property types and node type
     * classes; the detailed metadata, requested with true, supplies the node and relationship
     * counts that getComputedQueryTime uses.
     */
    private Query parsePatternQuery(Pattern pattern, String graphName, AutoReturningGraphEngine graphEngine) {
        validatePattern(pattern);
        String script;
        try (AutoReturningGraph graph = graphEngine.borrowGraph(graphName, false, false, GraphEngine.AccessMode.READ_ONLY)) {
            GraphMetadataImpl graphMetadata = graph.getGraphMetadataManager().getGraphSchema();
            GraphMetadata detailedMetadata = graph.getGraphMetadataManager().getDetailedMetadata(true);
            script = parseQueryScript(pattern, graphMetadata, detailedMetadata);
        }
        // The script is the only thing carried out of the borrowed-graph block; the limit passed
        // is null.
        return new QueryImpl(script, null);
    }

    /**
     * Every script starts from all vertices, and the branches below only append steps to that
     * prefix. The pattern's QueryEdge objects may be flipped along the way, so the edge directions
     * a caller sees after construction can differ from the ones it passed in.
     */
    private String parseQueryScript(Pattern pattern, GraphMetadataImpl graphMetadata, GraphMetadata detailedMetadata) {
        StringBuilder query = new StringBuilder("graph.traversal().V()");
        // Any edge sends the pattern to the chain or match builders; an empty or null edge map
        // leaves only the single-node case.
        if (pattern.edges != null && pattern.edges.size() > 0) {
            // Preferred nodes must be computed before sorting, because getSortedEdgeKeys uses them
            // to choose the first edge and may reverse that edge. A null result means no starting
            // edge could link every edge into one connected order.
            List<String> preferredStartingNodes = getPreferredStartingNodes(pattern.nodes, pattern.edges, graphMetadata);
            List<String> edgeKeys = getSortedEdgeKeys(pattern.edges, preferredStartingNodes);
            if (edgeKeys == null) {
                throw new VisualQueryValidationException("Unable to build a valid query");
            }
            // A linear chain needs each sorted edge to start where the previous one ended, with no
            // fixed-direction edge. For example, A->B followed by B->C qualifies; A->B and A->C (a
            // branch) goes to buildMatchQuery instead, as does any pattern with a count
            // constraint.
            if (isSingleTraversal(edgeKeys, pattern) && !hasFixedDirection(pattern.edges.values())) {
                // First and last edges of the traversal
                String start = edgeKeys.get(0);
                String end = edgeKeys.get(edgeKeys.size() - 1);
                QueryEdge startEdge = pattern.edges.get(start);
                QueryEdge endEdge = pattern.edges.get(end);
                // Can we reverse the order of the traversal for performance reasons?
                if (preferredStartingNodes.contains(startEdge.fromNode) && preferredStartingNodes.contains(endEdge.toNode)) {
                    QueryNode queryNode = pattern.nodes.get(startEdge.fromNode);
                    if (queryNode.types != null && queryNode.types.size() > 0 &&
                            (queryNode.filters == null || queryNode.filters.expressions == null || queryNode.filters.expressions.size() == 0)) {
                        // Both estimates come from metadata counts over the first two steps of
                        // each direction. The chain is walked backwards only when that is strictly
                        // cheaper; equal costs keep the sorted order.
                        long sortedTime = getComputedQueryTime(edgeKeys, pattern, detailedMetadata, false);
                        long reversedTime = getComputedQueryTime(edgeKeys, pattern, detailedMetadata, true);
                        if (reversedTime < sortedTime) {
                            // Inserting each key at position 0 reverses the list, for example
                            // [e1,e2,e3] becomes [e3,e2,e1]. Every edge is then flipped with
                            // reverseEdge so each one again runs from the previous edge's end
                            // node.
                            List<String> newEdgeKeye = new ArrayList<>();
                            for(String edgeKey : edgeKeys) {
                                newEdgeKeye.add(0, edgeKey);
                            }
                            edgeKeys = newEdgeKeye;
                            for (QueryEdge queryEdge : pattern.edges.values()) {
                                // change the direction
                                reverseEdge(queryEdge);
                            }
                        }
                    }
                }
                // Only the chain's first node gets its alias and constraints here. Each later node
                // is reached by the preceding edge's otherV(), which the isSingleTraversal check
                // guarantees is the next edge's fromNode.
                boolean firstNodeAdded = false;
                // Holds every node, because the chain binds all of them; appendSelect still drops
                // nodes whose includeInResults is false.
                Set<String> selectNodes = new HashSet<>(pattern.nodes.keySet());
                for (String edge : edgeKeys) {
                    QueryEdge queryEdge = pattern.edges.get(edge);
                    if (!firstNodeAdded) {
                        // useAs is false, so addNodeHas writes no __.as prefix. The label and has
                        // steps attach straight to the current vertex, and AND filters are written
                        // as chained has steps.
                        query.append(".as('").append(escapeLiteral(queryEdge.fromNode)).append("')");
                        addNodeHas(query, queryEdge.fromNode, pattern.nodes.get(queryEdge.fromNode), graphMetadata, true, false);
                        firstNodeAdded = true;
                    }
                    appendEdgeLabels(query, queryEdge);
                    // The alias lets the final select return the matched edge itself.
                    query.append(".as('").append(escapeLiteral(edge)).append("')");
                    if (queryEdge.filters != null && queryEdge.filters.expressions != null && queryEdge.filters.expressions.size() > 0) {
                        WhereClause whereClauses = new WhereClause();
                        for (Expression expression : queryEdge.filters.expressions) {
                            StringBuilder whereClause = new StringBuilder();
                            // With a single expression, inTraversal is true and the clause is a
                            // bare .has(...) on the edge step. With several, each clause starts
                            // with __.as(edge) so that WhereClause can group them inside and(...)
                            // or or(...).
                            addWhereClause(whereClause, edge, expression, graphMetadata, false, queryEdge.filters.expressions.size() == 1);
                            whereClauses.clauses.add(whereClause.toString());
                        }
                        if (whereClauses.clauses.size() > 0) {
                            // The dot is needed only for several clauses, because
                            // WhereClause.toString then begins with and( or or( rather than with
                            // .has.
                            if (whereClauses.clauses.size() > 1) {
                                // Only the operator "OR" gives or(...); any other value, null
                                // included, joins the clauses with and(...).
                                whereClauses.or = "OR".equals(queryEdge.filters.operator);
                                query.append(".");
                            }
                            query.append(whereClauses);
                        }
                    }
                    // otherV steps to the vertex on the far side of the edge whether the edge was
                    // reached by outE, inE or bothE.
                    query.append(".otherV().as('").append(escapeLiteral(queryEdge.toNode)).append("')");
                    addNodeHas(query, queryEdge.toNode, pattern.nodes.get(queryEdge.toNode), graphMetadata, true, false);
                }
                // Need to exclude nodes not found in edge criteria, but have same types and no edge between them
                List<String> nodeList = new ArrayList<>(pattern.nodes.keySet());
                for (int i=0; i < nodeList.size()-1; i++) {
                    QueryNode queryNode1 = pattern.nodes.get(nodeList.get(i));
                    for(int j=i+1; j < nodeList.size(); j++) {
                        QueryNode queryNode2 = pattern.nodes.get(nodeList.get(j));
                        if (queryNode1.types.size() == queryNode2.types.size() &&
                                queryNode1.types.containsAll(queryNode2.types) &&
                                !existsEdge(nodeList.get(i), nodeList.get(j), pattern)){
                            query.append(".where('").append(escapeLiteral(nodeList.get(i))).append("',neq('").append(escapeLiteral(nodeList.get(j))).append("'))");
                        }
                    }
                }
                // Chains never drop nodes, so selectNodes is still the full node set here.
                appendSelect(pattern, query, selectNodes);
            } else {
                // Branching patterns and patterns with fixed-direction (count-constrained) edges
                // are written as match() instead.
                buildMatchQuery(pattern, graphMetadata, query, edgeKeys);
            }
        } else { // One node with no edges
            // Here nodes.size() must be at most one, or buildSingleNodeQuery throws.
            buildSingleNodeQuery(pattern, graphMetadata, query);
        }
        return query.toString();
    }

    /**
     * Direction-insensitive: an edge counts in either orientation, so swaps made earlier by
     * sorting or reversal do not change the answer.
     */
    private boolean existsEdge(String node1, String node2, Pattern pattern) {
        for (QueryEdge queryEdge : pattern.edges.values()) {
            if (node1.equals(queryEdge.fromNode) && node2.equals(queryEdge.toNode) ||
                node1.equals(queryEdge.toNode) && node2.equals(queryEdge.fromNode)) {
                return true;
            }
        }
        return false;
    }

    /**
     * With an AND list, each string-typed filter using equal, startsWith, endsWith or contains
     * becomes a has step directly on the start vertices. Every other filter goes into one
     * where(...) after the alias. With an OR list, every filter goes into where(or(...)). For
     * example, type Person with NAME equal 'x' and AGE greater 5 gives
     * .has(label,'Person').has('NAME','x').as('n').where(__.as('n').has('AGE',gt(5))).
     */
    private void buildSingleNodeQuery(Pattern pattern, GraphMetadataImpl graphMetadata, StringBuilder query) {
        if (pattern.nodes.size() > 1) {
            throw new VisualQueryValidationException("Only single node supported without Edges");
        }
        // Declared outside the loop so the second loop below sees the operator chosen for the
        // node.
        boolean isOrList = false;
        for (String node : pattern.nodes.keySet()) {
            QueryNode queryNode = pattern.nodes.get(node);
            appendNodeLabel(query, queryNode, graphMetadata);
            if (queryNode.filters != null && queryNode.filters.expressions != null && queryNode.filters.expressions.size() > 0) {
                isOrList = "OR".equals(queryNode.filters.operator);
                if (!isOrList) {
                    for (Expression expression : queryNode.filters.expressions) {
                        if (isHasContainer(expression, graphMetadata)) {
                            addWhereClause(query, node, expression, graphMetadata, true, true);
                        }
                    }
                }
            }
            // The alias comes after the has steps so the where clauses below can refer back to the
            // filtered vertex.
            query.append(".as('").append(escapeLiteral(node)).append("')");
        }
        int whereCount = 0;
        StringBuilder whereQuery = new StringBuilder();
        for (String node: pattern.nodes.keySet()) {
            QueryNode queryNode = pattern.nodes.get(node);
            if (queryNode.filters != null && queryNode.filters.expressions != null && queryNode.filters.expressions.size() > 0) {
                for (Expression expression : queryNode.filters.expressions) {
                    // In an AND list these expressions were already written as has steps above, so
                    // they are skipped here to avoid writing them twice.
                    if (!isOrList && isHasContainer(expression, graphMetadata)) {
                        continue;
                    }
                    if (whereCount > 0) {
                        whereQuery.append(",");
                    }
                    // inTraversal is false, so each clause starts with __.as(node), the form that
                    // where(and(...)) and where(or(...)) need.
                    addWhereClause(whereQuery, node, expression, graphMetadata, true, false);
                    whereCount += 1;
                }
            }
        }
        if (whereCount > 0) {
            query.append(".where(");
            // One clause is wrapped as where(clause); two or more become where(and(...)) or
            // where(or(...)) depending on the node's operator.
            if (whereCount > 1) {
                if (isOrList) {
                    query.append("or(").append(whereQuery).append(")");
                } else {
                    query.append("and(").append(whereQuery).append(")");
                }
            } else {
                query.append(whereQuery);
            }
            query.append(")");
        }
        // simple select
        query.append(".select(");
        // At least one node must have includeInResults set, because the trailing comma of the list
        // becomes the closing parenthesis below.
        for (String node : pattern.nodes.keySet()) {
            if (pattern.nodes.get(node).includeInResults) {
                query.append("'").append(escapeLiteral(node)).append("',");
            }
        }
        // Turns the trailing comma into the closing parenthesis, so select('a','b', becomes
        // select('a','b').
        query.replace(query.lastIndexOf(","), query.lastIndexOf(",") + 1, ")");
    }

    /**
     * Writes a match() of small traversals, then adds neq exclusions, edge filter wheres, count
     * wheres and a select. Required edges have their end node's constraints written as separate
     * match traversals. Optional edges are wrapped in optional(...) with their filters inline.
     * Edges with maxCount 0 become not(...). When optional edges have results to return, the plain
     * select is replaced by choose/project so that missing optional parts do not drop the row.
     */
    private void buildMatchQuery(Pattern pattern, GraphMetadataImpl graphMetadata, StringBuilder query, List<String> edgeKeys) {
        boolean firstMatchAdded = false;
        boolean addedRootNode = false;
        Set<String> selectNodes = new HashSet<>(pattern.nodes.keySet());
        Set<String> optionalNodes = new HashSet<>();
        Set<String> notNodes = new HashSet<>();
        Set<String> startNodes = new HashSet<>();
        Set<String> endNodes = new HashSet<>();
        query.append(".match(");
        for (String edge : edgeKeys) {
            QueryEdge queryEdge = pattern.edges.get(edge);
            String fromNode = queryEdge.fromNode;
            String toNode = queryEdge.toNode;
            // The root node's constraints are written once, as the first match traversal.
            // addNodeHas returns false when the node has no types and no filters, in which case
            // nothing was written and no separating comma is needed yet.
            if (!addedRootNode) {
                firstMatchAdded = addNodeHas(query, queryEdge.fromNode, pattern.nodes.get(fromNode),
                        graphMetadata, true);
                addedRootNode = true;
            }
            if (firstMatchAdded) {
                query.append(",");
            } else {
                firstMatchAdded = true;
            }
            // maxCount 0 means the pattern asks for the edge not to exist. The target node is
            // therefore never bound by match, so it is removed from the select and left out of the
            // neq checks below.
            if (queryEdge.maxCount == 0) {
                // if count is zero, use not and drop out the edge Node from select
                notNodes.add(queryEdge.toNode);
                addNotEdgeClause(query, edge, queryEdge, pattern, graphMetadata);
                selectNodes.remove(queryEdge.toNode);
            } else {
                // Prevent having two where clauses for the same repeat node
                String addEndNode = null;
                startNodes.add(fromNode);
                if (!endNodes.contains(toNode)) {
                    addEndNode = toNode;
                }
                endNodes.add(toNode);
                query.append("__.as('").append(escapeLiteral(fromNode)).append("')");
                // An optional edge and its target are wrapped in optional(__.as(from)...), which
                // is closed after the target's constraints. OR-combined filters on an optional
                // edge are rejected, because they cannot be written in this inline form.
                if (queryEdge.isOptional()) {
                    if (queryEdge.filters != null && queryEdge.filters.expressions.size() > 1 &&
                            "OR".equals(queryEdge.filters.operator)) {
                        throw new VisualQueryValidationException("The Any Conditions option not currently " +
                                "supported for an Optional Relationship: " + queryEdge.displayLabel);
                    }
                    query.append(".optional(__.as('").append(escapeLiteral(fromNode)).append("')");
                }
                appendEdgeLabels(query, queryEdge);
                query.append(".as('").append(escapeLiteral(edge)).append("')");
                if (queryEdge.isOptional()) {
                    optionalNodes.add(queryEdge.toNode);
                    // Filters on an optional edge must stay inside the optional clause, so they
                    // are written inline rather than collected into the where after match. The
                    // target is recorded so that the neq and select logic treats it as possibly
                    // absent.
                    addWhereClauses(query, edge, queryEdge, graphMetadata, true);
                }
                query.append(".otherV().as('").append(escapeLiteral(toNode)).append("')");
                if (queryEdge.isOptional()) {
                    addOptionalNodeHas(query, queryEdge.toNode, pattern.nodes.get(queryEdge.toNode), graphMetadata);
                    query.append(")"); // close optional clause
                } else if (addEndNode != null) {
                    query.append(",");
                    if (!addNodeHas(query, addEndNode, pattern.nodes.get(addEndNode), graphMetadata, true)) {
                        query.deleteCharAt(query.lastIndexOf(","));
                    }
                }
            }
        }
        query.append(")"); // close match statement
        // Need to exclude nodes not found in a match criteria, but have same types and no edge between them
        List<String> nodeList = new ArrayList<>(pattern.nodes.keySet());
        for (int i=0; i < nodeList.size()-1; i++) {
            QueryNode queryNode1 = pattern.nodes.get(nodeList.get(i));
            for(int j=i+1; j < nodeList.size(); j++) {
                // Pairs involving optional or not nodes are skipped. A not node is never bound by
                // match, and an optional node is bound only inside optional(...), so a neq on
                // either would not compare two bound vertices.
                if (!optionalNodes.contains(nodeList.get(i)) && !optionalNodes.contains(nodeList.get(j)) &&
                    !notNodes.contains(nodeList.get(i)) && !notNodes.contains(nodeList.get(j))) {
                    QueryNode queryNode2 = pattern.nodes.get(nodeList.get(j));
                    if (queryNode1.types.size() == queryNode2.types.size() &&
                            queryNode1.types.containsAll(queryNode2.types) &&
                            !existsEdge(nodeList.get(i), nodeList.get(j), pattern)){
                        query.append(".where('").append(escapeLiteral(nodeList.get(i))).append("',neq('").append(escapeLiteral(nodeList.get(j))).append("'))");
                    }
                }
            }
        }
        // Need to exclude edges found at same step, but have same types and endpoints (and direction/count)
        List<String> edgeList = new ArrayList<>(pattern.edges.keySet());
        // Two pattern edges with the same labels, the same ends, the same or mirrored direction
        // (incoming versus outgoing) and the same counts get where(e1,neq(e2)), so one graph edge
        // cannot fill both. For example, two outgoing KNOWS edges from a to b, each with counts
        // 1..1, add .where('e1',neq('e2')). This check reads direction with equals, so it must be
        // non-null.
        for (int i=0; i < edgeList.size()-1; i++) {
            QueryEdge queryEdge1 = pattern.edges.get(edgeList.get(i));
            for(int j=i+1; j < edgeList.size(); j++) {
                QueryEdge queryEdge2 = pattern.edges.get(edgeList.get(j));
                if (queryEdge1.labels.size() == queryEdge2.labels.size() &&
                        queryEdge1.labels.containsAll(queryEdge2.labels) &&
                        ((queryEdge1.direction.equals(queryEdge2.direction) &&
                            queryEdge1.fromNode.equals(queryEdge2.fromNode) && queryEdge1.toNode.equals(queryEdge2.toNode)) ||
                        (queryEdge1.fromNode.equals(queryEdge2.fromNode) && queryEdge1.toNode.equals(queryEdge2.toNode) &&
                            (("incoming".equals(queryEdge1.direction) && "outgoing".equals(queryEdge2.direction)) ||
                            ("outgoing".equals(queryEdge1.direction) && "incoming".equals(queryEdge2.direction))))) &&
                        queryEdge1.minCount == queryEdge2.minCount && queryEdge1.maxCount == queryEdge2.maxCount){
                    query.append(".where('").append(escapeLiteral(edgeList.get(i))).append("',neq('").append(escapeLiteral(edgeList.get(j))).append("'))");
                }
            }
        }
        // Add all where clauses
        List<WhereClause> whereClausesList = new ArrayList<>();
        List<WhereClause> whereCountClausesList = new ArrayList<>();
        for (String edge : pattern.edges.keySet()) {
            boolean isOrList = false;
            WhereClause whereClauses = new WhereClause();
            QueryEdge queryEdge = pattern.edges.get(edge);
            if (queryEdge.filters != null && !queryEdge.isOptional() && !queryEdge.isNot() &&
                    queryEdge.filters.expressions != null && queryEdge.filters.expressions.size() > 0) {
                // An edge's own clauses use or(...) only when there are at least two of them and
                // the operator is "OR".
                if (queryEdge.filters.expressions.size() > 1 && "OR".equals(queryEdge.filters.operator)) {
                    isOrList = true;
                }
                for (Expression expression : queryEdge.filters.expressions) {
                    StringBuilder whereClause = new StringBuilder();
                    // inTraversal is false, so each clause starts with __.as(edge), as
                    // where(and(...)) requires.
                    addWhereClause(whereClause, edge, expression, graphMetadata, false, false);
                    whereClauses.clauses.add(whereClause.toString());
                }
            }
            WhereClause whereCountClauses = new WhereClause();
            // if there are zero count requirements, do not need to add to where clause
            if (queryEdge.isFixedDirection() && queryEdge.minCount != 0 && queryEdge.maxCount != 0) {
                // If there is a count criteria, then the schema direction matters.
                if (queryEdge.isEdgeRevertedForTraversal()) {
                    // Traversal switched the direction, so switch it back in the edge object
                    queryEdge.switchDirection();
                }
                StringBuilder whereClause = new StringBuilder();
                // Passing true stops addWhereCountClause from opening a where; the loop below
                // wraps each count clause in its own .where(...).
                addWhereCountClause(whereClause, edge, queryEdge, pattern.nodes.get(queryEdge.toNode), graphMetadata, true);
                whereCountClauses.clauses.add(whereClause.toString());
                whereCountClausesList.add(whereCountClauses);
            }
            if (whereClauses.clauses.size() > 0) {
                // Set only now, after the edge's clauses are known, and only kept when at least
                // one clause was made.
                whereClauses.or = isOrList;
                whereClausesList.add(whereClauses);
            }
        }
        if (whereClausesList.size() > 0) {
            query.append(".where(");
            if (whereClausesList.size() > 1) {
                query.append("and(");
                for (int index = 0; index < whereClausesList.size(); index++) {
                    if (index > 0) {
                        query.append(",");
                    }
                    query.append(whereClausesList.get(index));
                }
                query.append(")");
            } else {
                query.append(whereClausesList.get(0));
            }
            query.append(")");
        }
        if (whereCountClausesList.size() > 0) {
            for (int index = 0; index < whereCountClausesList.size(); index++) {
                query.append(".where(");
                query.append(whereCountClausesList.get(index));
                query.append(")");
            }
        }
        // Any optional clause edges need to be included for the select to handle null values properly
        List<List<String>> optionalPaths = new ArrayList<>();
        for (String edge : pattern.edges.keySet()) {
            QueryEdge queryEdge = pattern.edges.get(edge);
            if (queryEdge.isOptional()) {
                List<String> optionalPath = new ArrayList<>();
                if (queryEdge.includeInResults) {
                    optionalPath.add(edge);
                }
                String toNode = queryEdge.toNode;
                if (pattern.nodes.get(toNode).includeInResults) {
                    optionalPath.add(toNode);
                }
                if (optionalPath.size() > 0) {
                    optionalPaths.add(optionalPath);
                }
            }
        }
        if (optionalPaths.size() == 0) {
            appendSelect(pattern, query, selectNodes);
        } else {
            // nodes excludes not-targets and non-included nodes. edges holds every included edge
            // with a non-zero maxCount, optional ones too, so the choose/project builder can drop
            // the optional ones itself.
            List<String> nodes = new ArrayList<>();
            List<String> edges = new ArrayList<>();
            for (String node : selectNodes) {
                if (pattern.nodes.get(node).includeInResults) {
                    nodes.add(node);
                }
            }
            for (String edge : pattern.edges.keySet()) {
                QueryEdge queryEdge = pattern.edges.get(edge);
                if (queryEdge.maxCount != 0 && queryEdge.includeInResults) {
                    edges.add(edge);
                }
            }
            appendChooseSelect(query, optionalPaths, nodes, edges);
        }
    }

    /**
     * Node aliases come first, in HashSet iteration order (so the key order is not fixed),
     * followed by edge aliases in the pattern's edge-map order. Edges with maxCount 0 are never
     * selected, because not(...) binds nothing. At least one key must be written, because the
     * trailing comma becomes the closing parenthesis.
     */
    private void appendSelect(Pattern pattern, StringBuilder query, Set<String> selectNodes) {
        query.append(".select(");
        for (String node : selectNodes) {
            if (pattern.nodes.get(node).includeInResults) {
                query.append("'").append(escapeLiteral(node)).append("',");
            }
        }
        for (String edge : pattern.edges.keySet()) {
            QueryEdge queryEdge = pattern.edges.get(edge);
            if (queryEdge.maxCount != 0 && queryEdge.includeInResults) {
                query.append("'").append(escapeLiteral(edge)).append("',");
            }
        }
        query.replace(query.lastIndexOf(","), query.lastIndexOf(",") + 1, ")");
    }

    /**
     * Types are split by their schema class: virtual node types are matched through the
     * '_stp_type' property, and the rest through the vertex label. A type missing from the schema
     * map gives null, which is not a VirtualNodeTypeImpl, so it is treated as an ordinary label.
     * Mixing the two kinds is rejected. One type writes .has(label,'Person'), two write
     * .has(label,within('A','B')), and none writes nothing.
     */
    private void appendNodeLabel(StringBuilder query, QueryNode queryNode, GraphMetadataImpl graphMetadata) {
        List<EntityType> types = new ArrayList<>();
        List<EntityType> virtuals = new ArrayList<>();
        if (queryNode.types.size() > 0) {
            Map<String, NodeTypeImpl> nodeTypeMap = graphMetadata.getNodeTypes();
            for(EntityType type : queryNode.types){
                NodeTypeImpl nodeType = nodeTypeMap.get(type.value);
                if (nodeType instanceof VirtualNodeTypeImpl) {
                    virtuals.add(type);
                } else {
                    types.add(type);
                }
            }
        }
        if (types.size() > 0 && virtuals.size() > 0) {
            throw new VisualQueryValidationException("Cannot have both Virtual and non-Virtual Entity Types in same group");
        }
        String labelText = virtuals.size() > 0 ? "'_stp_type'" : "label";
        if (queryNode.types.size() == 1) {
            query.append(".has(").append(labelText).append(",'").append(escapeLiteral(queryNode.types.get(0))).append("')");
        } else if (queryNode.types.size() > 1) {
            query.append(".has(").append(labelText).append(",within(");
            boolean hasFirstType = false;
            for (EntityType type : queryNode.types) {
                if (hasFirstType) {
                    query.append(",");
                }
                query.append("'").append(escapeLiteral(type)).append("'");
                hasFirstType = true;
            }
            query.append("))");
        }
    }

    // Remove last group of options from select and append "choose" to select optional clause
    void appendChooseSelect(StringBuilder query, List<List<String>> optionalPaths, List<String> nodes, List<String> edges) {
        // Each bit of path stands for one optional group: a set bit i means group i is treated as
        // missing. With n groups there are 2^n masks; every mask but the last (all bits set) opens
        // one nested choose, and the last mask gives the closing project.
        List<String> selectList = new ArrayList<>();
        selectList.addAll(nodes);
        selectList.addAll(edges);
        int paths = (int) Math.pow(2, optionalPaths.size());
        StringBuilder selectRequired = new StringBuilder();
        for (int path=0; path < paths; path ++) {
            StringBuilder selectOption = new StringBuilder();
            List<String> selectPath = new ArrayList<>();
            List<String> projectPath = new ArrayList<>();
            for (int i=0; i < optionalPaths.size(); i++) {
                // (int)Math.pow(2, i) is the bit for group i, so for two groups mask 2 leaves out
                // only the second group's keys.
                if ((path & (int)Math.pow(2, i)) > 0) {
                    selectPath.addAll(optionalPaths.get(i));
                    if (path == paths - 1) {
                        projectPath.addAll(optionalPaths.get(i));
                    }
                }
            }
            for (String select : selectList) {
                // For a mask that is not the last, the option keeps every selected key not in the
                // groups that mask leaves out. Mask 0 leaves out nothing, so it selects every key.
                if (path < paths-1 && !selectPath.contains(select)) {
                    selectOption.append("'").append(escapeLiteral(select)).append("',");
                }
                // Only the last mask fills selectRequired, which holds the keys outside every
                // optional group. For example, nodes a,b, edges e1,e2 and one optional group
                // [e2,b] give required keys 'a','e1'.
                if (path == paths-1 && !projectPath.contains(select)) {
                    selectRequired.append("'").append(escapeLiteral(select)).append("',");
                }
            }
            if (path < paths-1) {
                // Drops the trailing comma; each option needs at least one remaining key.
                selectOption.setLength(selectOption.length()-1);
                // The first choose hangs off the traversal with a dot; each later one is the third
                // argument of the choose before it, so it follows a comma and stays nested.
                if (path == 0) {
                    query.append(".");
                } else {
                    query.append(",");
                }
                query.append("choose(");
                query.append("select(");
                query.append(selectOption);
                query.append("),select(");
                query.append(selectOption);
                query.append(")");
            }
        }
        selectRequired.setLength(selectRequired.length()-1);
        // Gives the innermost fallback. With one optional group the whole tail reads
        // .choose(select(K),select(K),project(R).by(select(R))), where K is every key and R is the
        // required keys.
        query.append(",project(").append(selectRequired).append(").by(select(").append(selectRequired).append(")");
        // One parenthesis closes the open by( and each of the remaining paths-1 closes a choose
        // opened above.
        for (int i = 0; i < paths; i++) {
            query.append(")"); // close choose
        }
    }

    /* Build Not using the following syntax: (non-projected version)
     * <pre>
     * __.as(startNodeName).not(__.as(startNodeName).outE([]).otherV()...
     *   {where clause for node if any} ...))
     * <pre>
     */
    void addNotEdgeClause(StringBuilder query, String edge, QueryEdge queryEdge, Pattern pattern, GraphMetadataImpl graphMetadata) {
        // The not clause is written as one match traversal starting at the edge's fromNode; it
        // holds only when no matching edge, and target if constrained, exists.
        query.append("__.as('").append(escapeLiteral(queryEdge.fromNode)).append("')").append(".not(__.as('").append(escapeLiteral(queryEdge.fromNode)).append("')");
        appendEdgeLabels(query, queryEdge);
        WhereClause whereClauses = new WhereClause();
        boolean isEdgeOrList = false;
        if (queryEdge.filters != null && queryEdge.filters.expressions != null && queryEdge.filters.expressions.size() > 0) {
            // With several edge filters, an alias and a dot are written so that WhereClause's
            // and(...) or or(...) of __.as(edge) clauses can follow. A single filter is written as
            // a bare has step with no alias.
            if (queryEdge.filters.expressions.size() > 1) {
                query.append(".as('").append(escapeLiteral(edge)).append("').");
                if ("OR".equals(queryEdge.filters.operator)) {
                    isEdgeOrList = true;
                }
            }
            for (Expression expression : queryEdge.filters.expressions) {
                StringBuilder whereClause = new StringBuilder();
                addWhereClause(whereClause, edge, expression, graphMetadata, false, queryEdge.filters.expressions.size() == 1);
                whereClauses.clauses.add(whereClause.toString());
            }
        }
        if (whereClauses.clauses.size() > 0) {
            whereClauses.or = isEdgeOrList;
            query.append(whereClauses.toString());
        }
        QueryNode toNode = pattern.nodes.get(queryEdge.toNode);
        // Do we need to include the nodeType in the graph selection?
        if (toNode.types.size() > 0 || (toNode.filters != null && toNode.filters.expressions.size() > 0)) {
            query.append(".otherV()");
            appendNodeLabel(query, toNode, graphMetadata);
            if (toNode.filters != null && toNode.filters.expressions.size() > 0) {
                whereClauses = new WhereClause();
                boolean isNodeOrList = false;
                if (toNode.filters.expressions.size() > 1 && "OR".equals(toNode.filters.operator)) {
                    isNodeOrList = true;
                }
                if (toNode.filters.expressions.size() > 1) {
                    query.append(".as('").append(escapeLiteral(queryEdge.toNode)).append("').");
                }
                for (Expression expression : toNode.filters.expressions) {
                    StringBuilder whereClause = new StringBuilder();
                    // isNode is true, so property types come from the schema's node properties; a
                    // single expression is written as a bare has step on the target vertex.
                    addWhereClause(whereClause, queryEdge.toNode, expression, graphMetadata, true, toNode.filters.expressions.size() == 1);
                    whereClauses.clauses.add(whereClause.toString());
                }
                if (whereClauses.clauses.size() > 0) {
                    whereClauses.or = isNodeOrList;
                    query.append(whereClauses.toString());
                }
            }
        }
        query.append(")"); // close not clause
    }

    /**
     * "both" maps to bothE, "incoming" to inE, and any other value, "outgoing" included, to outE.
     * A null direction throws from the String switch. An empty label list gives outE() and so on,
     * which follows edges of every label. For example, incoming with labels A and B writes
     * .inE('A','B').
     */
    private void appendEdgeLabels(StringBuilder query, QueryEdge queryEdge) {
        switch (queryEdge.direction) {
            case "both":
                query.append(".bothE(");
                break;
            case "incoming":
                query.append(".inE(");
                break;
            default:
                query.append(".outE(");
        }
        if (queryEdge.labels.size() > 1) {
            boolean hasFirstType = false;
            for (Label label : queryEdge.labels) {
                if (hasFirstType) {
                    query.append(",");
                }
                query.append("'").append(escapeLiteral(label)).append("'");
                hasFirstType = true;
            }
        } else if (queryEdge.labels.size() == 1) {
            query.append("'").append(escapeLiteral(queryEdge.labels.get(0))).append("'");
        }
        query.append(")");
    }

    /**
     * A node scores 1 if exactly one counted edge touches it (an end of the pattern). Each filter
     * adds 5 for an indexed property and 3 otherwise; a node with no filters gets 4 for one type
     * and 2 for several. Targets of fixed-direction edges are never candidates, and those edges
     * count only toward their fromNode. All nodes sharing the highest positive score are returned.
     * For example, a leaf with one type scores 5 and ties with a middle node holding one indexed
     * filter.
     */
    List<String> getPreferredStartingNodes(Map<String, QueryNode> nodes, Map<String, QueryEdge> edges,
                                           GraphMetadataImpl graphMetadata) {
        List<String> startingNodes = new ArrayList<>();
        int currentMaxScore = 0;
        Set<String> excludedFromStartingNodes = new HashSet<>();
        Map<String, Integer> nodeEndpointCounts = new HashMap<>();
        for (QueryEdge queryEdge : edges.values()) {
            if (queryEdge.isFixedDirection()) {
                excludedFromStartingNodes.add(queryEdge.toNode);
            } else {
                if (nodeEndpointCounts.keySet().contains(queryEdge.toNode)) {
                    nodeEndpointCounts.put(queryEdge.toNode, nodeEndpointCounts.get(queryEdge.toNode) + 1);
                } else {
                    nodeEndpointCounts.put(queryEdge.toNode, 1);
                }
            }
            if (nodeEndpointCounts.keySet().contains(queryEdge.fromNode)) {
                nodeEndpointCounts.put(queryEdge.fromNode, nodeEndpointCounts.get(queryEdge.fromNode) + 1);
            } else {
                nodeEndpointCounts.put(queryEdge.fromNode, 1);
            }
        }
        for (String node : nodes.keySet()) {
            if (!excludedFromStartingNodes.contains(node)) {
                QueryNode queryNode = nodes.get(node);
                Integer nodeEndpointCount = nodeEndpointCounts.get(node);
                int score = nodeEndpointCount != null && (nodeEndpointCount.equals(1)) ? 1 : 0;
                if (queryNode.filters != null && queryNode.filters.expressions != null && queryNode.filters.expressions.size() > 0) {
                    for (Expression expression : queryNode.filters.expressions) {
                        // Every filter property must exist among the schema's node properties; a
                        // missing one gives null here and fails on the next line.
                        TypedGraphPropertyImpl graphProperty = (TypedGraphPropertyImpl) graphMetadata.getNodeProperties().get(expression.propertyName);
                        // NONE and NULL both count as unindexed and earn the lower weight of 3.
                        if (graphProperty.getIndexType() != PropertyIndexType.NONE && graphProperty.getIndexType() != PropertyIndexType.NULL) {
                            score += 5;
                        } else {
                            score += 3;
                        }
                    }
                } else {
                    int types = queryNode.types.size();
                    if (types == 1) {
                        score += 4;
                    } else if (types > 1) {
                        score += 2;
                    }
                }
                // A zero score never makes a node preferred, so the list can be empty;
                // getSortedEdgeKeys then accepts any starting edge.
                if (score > 0) {
                    if (score > currentMaxScore) {
                        startingNodes.clear();
                        currentMaxScore = score;
                    }
                    if (score == currentMaxScore) {
                        startingNodes.add(node);
                    }
                }
            }
        }
        return startingNodes;
    }

    /* has container of the format below:
     * <pre>
     * filter: {
     *        expression: {
     *          propertyName: "DISTRICT_NAME"
     *          operator: "startsWith" | "endsWith" | "contains" | "greater" | "greaterEqual" | "less" | "lessEqual" | "notEqual" | "equal"
     *          value: any type
     *        }
     *      }
     *  </pre>
     *  Has containers must be a string type property with an equal, startsWith, endsWith or contains operator.
     */
    boolean isHasContainer(Expression expression, GraphMetadataImpl graphMetadata) {
        // The property must be defined among the schema's node properties; its type string must be
        // exactly "string".
        TypedGraphPropertyImpl graphProperty = (TypedGraphPropertyImpl) graphMetadata.getNodeProperties().get(expression.propertyName);
        return "string".equals(graphProperty.getType()) && ("equal".equals(expression.operator) ||
                "startsWith".equals(expression.operator) || "endsWith".equals(expression.operator) ||
                "contains".equals(expression.operator));
    }


    /**
     * Defaults useAs to true, which is the form the match clauses need: __.as(node) followed by
     * the constraints as a separate traversal.
     */
    boolean addNodeHas(StringBuilder query, String node, QueryNode queryNode, GraphMetadataImpl graphMetadata,
                       boolean isNode) {
        return addNodeHas(query, node, queryNode, graphMetadata, isNode, true);
    }

    /**
     * Returns false and writes nothing when the node has neither types nor filters. With useAs and
     * types, the output starts with __.as(node) and the filters are written as separate
     * __.as(node) traversals. For example, type T with two AND filters gives
     * __.as('n').has(label,'T'),__.as('n').has('X',...),__.as('n').has('Y',...). Without useAs,
     * the same node gives .has(label,'T').has('X',...).has('Y',...).
     */
    boolean addNodeHas(StringBuilder query, String node, QueryNode queryNode, GraphMetadataImpl graphMetadata,
                       boolean isNode, boolean useAs) {
        boolean anythingAdded = false;
        if (queryNode.types.size() > 0 || (queryNode.filters != null && queryNode.filters.expressions.size() > 0)) {
            anythingAdded = true;
            if (useAs && queryNode.types.size() > 0) {
                query.append("__.as('").append(escapeLiteral(node)).append("')");
            }
            appendNodeLabel(query, queryNode, graphMetadata);
            // isNode is not used here
            addWhereClauses(query, node, queryNode, graphMetadata, !useAs);
        }
        return anythingAdded;
    }

    /**
     * Inline form for inside optional(...): no alias, label steps, then filters written
     * inTraversal, so AND filters chain as has steps and OR filters become .or(...).
     */
    boolean addOptionalNodeHas(StringBuilder query, String node, QueryNode queryNode, GraphMetadataImpl graphMetadata) {
        boolean anythingAdded = false;
        if (queryNode.types.size() > 0 || (queryNode.filters != null && queryNode.filters.expressions.size() > 0)) {
            anythingAdded = true;
            appendNodeLabel(query, queryNode, graphMetadata);
            addWhereClauses(query, node, queryNode, graphMetadata, true);
        }
        return anythingAdded;
    }

    /**
     * In a traversal with AND, clauses are bare has steps chained with no separator. In a
     * traversal with OR, each clause gets __.as(name) and all of them sit in .or(...). Outside a
     * traversal, clauses are comma-separated match arguments, with OR wrapped in __.or(...). When
     * a typed node's label step was written outside a traversal, a comma separates it from the
     * clauses. Whether property types are read from node or edge metadata follows the element's
     * class.
     */
    private void addWhereClauses(StringBuilder query, String node, QueryElement queryNode,
                                 GraphMetadataImpl graphMetadata, boolean inTraversal) {
        if (queryNode.filters != null) {
            boolean hasType = queryNode instanceof QueryNode && ((QueryNode) queryNode).types.size() > 0;
            boolean notFirstInWhere = false;
            if (queryNode.filters.expressions != null && queryNode.filters.expressions.size() > 0) {
                boolean isOrList = "OR".equals(queryNode.filters.operator);
                StringBuilder whereQuery = new StringBuilder();
                for (Expression expression : queryNode.filters.expressions) {
                    if (notFirstInWhere) {
                        if (!inTraversal || isOrList) {
                            whereQuery.append(",");
                        }
                    } else {
                        notFirstInWhere = true;
                    }
                    // A QueryEdge element makes isNode false, so its filter properties are looked
                    // up among the schema's edge properties.
                    addWhereClause(whereQuery, node, expression, graphMetadata, queryNode instanceof QueryNode, inTraversal && !isOrList);
                }
                if (hasType && !inTraversal) {
                    query.append(",");
                }
                if (isOrList) {
                    if (!inTraversal) {
                        query.append("__");
                    }
                    query.append(".or(").append(whereQuery).append(")");
                } else {
                    query.append(whereQuery);
                }
            }
        }
    }

    /** Convert the value into a string format.
     *  A literal string value has its escaped characters replaced and is quoted;
     *  a non-literal value is referenced from the data map.
     *  @param expression which has the value
     */
    String getExpressionValueAsString(Expression expression) {
        // String literals are first put through StringUtil.replace and then written back into
        // expression.value, so the caller's Expression is changed before it is escaped and quoted.
        // A non-string literal is written through toString, so 42 becomes 42. A non-literal value
        // named city becomes data['city'].
        String value;
        if (expression.valueIsLiteral()) {
            if ((expression.value instanceof String)) {
                expression.value = StringUtil.replace((String) expression.value, "\\\\", '\\');
                expression.value = StringUtil.replace((String) expression.value, "\\'", '\'');
                value = "'" + escapeLiteral(expression.value) + "'";
            } else {
                value = expression.value.toString();
            }
        } else {
            // Reference the value in the data map
            value = "data['" + escapeLiteral(expression.value) + "']";
        }
        return value;
    }

    /**
     * Backslashes are escaped first so the backslashes added for quotes and line breaks are not
     * doubled. For example, O'Brien becomes O\'Brien, and a null becomes the text null through
     * String.valueOf.
     */
    private static String escapeLiteral(Object text) {
        return String.valueOf(text).replace("\\", "\\\\").replace("'", "\\'")
                .replace("\n", "\\n").replace("\r", "\\r");
    }

    /**
     * May need to use query operations utils for date/times values.
     */
    boolean useQueryOperations(Expression expression, GraphMetadataImpl graphMetadata, boolean isNode) {
        // The property must exist in the node or edge property map chosen by isNode; only the
        // types date, datetime and time need the QueryOperations helpers.
        TypedGraphPropertyImpl graphProperty = isNode ? (TypedGraphPropertyImpl) graphMetadata.getNodeProperties().get(expression.propertyName) :
                (TypedGraphPropertyImpl) graphMetadata.getEdgeProperties().get(expression.propertyName);
        boolean useQueryOperations = false;
        switch(graphProperty.getType()) {
            case "date":
            case "datetime":
            case "time":
                useQueryOperations = true;
                break;
            default:
                useQueryOperations = false;
        }
        return useQueryOperations;
    }

    /**
     * 1) start with edge in map (if has where clause, use filter)
     * 2) Add .otherV() to step
     * 3) Add node where clause
     * 4) Add ".count().is(<?>)", count().is(gte(?)), count().is(inside(?,?)) or count().is(lte(?))
     * If no where has been added yet, starts with ".where("
     */
    boolean addWhereCountClause(StringBuilder query, String edge, QueryEdge queryEdge, QueryNode toNode,
                                GraphMetadataImpl graphMetadata, boolean whereAdded) {
        // An OR list combined with a count is rejected. The edge's filters are written in
        // traversal form, the target's label and filters follow, and then the count test. For
        // example, min 2 and max 2 gives .count().is(2); min 3 and max 1 gives gte(3); min 2 and
        // max 5 gives inside(1,6), whose exclusive bounds accept 2 through 5; min 1 and max 4
        // gives lte(4). When whereAdded is false, a .where( is opened that the caller must close;
        // the method always returns true.
        if (queryEdge.filters != null && queryEdge.filters.expressions.size() > 1 &&
                "OR".equals(queryEdge.filters.operator)) {
            throw new VisualQueryValidationException("The Any Conditions option is not currently " +
                    "supported for Relationship also filtered by a Count Condition: " + queryEdge.displayLabel);
        }
        if (!whereAdded) {
            query.append(".where(");
        }
        query.append("__.as('").append(escapeLiteral(queryEdge.fromNode)).append("')");
        appendEdgeLabels(query, queryEdge);
        // Cannot use an "as" (eg. where(outE()...as(edge)...).count().is(1) so must excolude edge alias here
        addWhereClauses(query, edge, queryEdge, graphMetadata, true);
        query.append(".otherV()");
        appendNodeLabel(query, toNode, graphMetadata);
        addWhereClauses(query, queryEdge.toNode, toNode, graphMetadata, true);
        // now add count
        if (queryEdge.minCount >= 1 && queryEdge.minCount == queryEdge.maxCount) {
            query.append(".count().is(").append(queryEdge.minCount).append(")");
        } else if (queryEdge.minCount > 1 && queryEdge.minCount > queryEdge.maxCount) {
            query.append(".count().is(gte(").append(queryEdge.minCount).append("))");
        } else if (queryEdge.maxCount > 1 && queryEdge.minCount > 1) {
            query.append(".count().is(inside(").append(queryEdge.minCount-1)
                    .append(",").append(queryEdge.maxCount+1).append("))");
        } else {
            query.append(".count().is(lte(").append(queryEdge.maxCount).append("))");
        }
        return true;
    }

    /**
     * Adds a where clause for an expression.
     *
     * @param query         StringBuilder to add where clause to.
     * @param element       QueryNode or QueryEdge
     * @param expression    Expression with filter data.
     * @param graphMetadata Graph metadata.
     * @param isNode        true if node property; false if edge property
     * @param inTraversal   true if this is a where clause within a traversal, rather than within match clause
     * @return Always returns true.
     */
    boolean addWhereClause(StringBuilder query, String element, Expression expression,
                           GraphMetadataImpl graphMetadata, boolean isNode, boolean inTraversal) {
        // The value text is built before anything is written, and building it may rewrite
        // expression.value.
        Boolean useQueryOperations = useQueryOperations(expression, graphMetadata, isNode);
        String value = getExpressionValueAsString(expression);
        String propertyName = escapeLiteral(expression.propertyName);
        // Outside a traversal, every clause names its element, as in __.as('p').has('AGE',gt(30)).
        // Inside a traversal, it attaches to the current step as .has('AGE',gt(30)).
        if (!inTraversal) {
            query.append("__.as('").append(escapeLiteral(element)).append("')");
        }
        // Date, datetime and time properties are compared in a Groovy filter closure through
        // util.QueryOperations. A missing property is passed as null through orElse(null).
        // Operators with no case here, startsWith and contains among them, fall back to equality.
        if (useQueryOperations) {
            switch(expression.operator) {
                case "notEqual": query.append(".filter{!util.QueryOperations.equals(it.get().property('")
                                              .append(propertyName)
                                              .append("').orElse(null),").append(value).append(")}");
                                              break;
                case "greater": query.append(".filter{util.QueryOperations.greaterThan(it.get().property('")
                                                    .append(propertyName)
                                                    .append("').orElse(null),").append(value).append(")}");
                                                    break;
                case "greaterEqual": query.append(".filter{util.QueryOperations.greaterThanOrEquals(it.get().property('")
                    .append(propertyName)
                    .append("').orElse(null),").append(value).append(")}");
                    break;
                case "less": query.append(".filter{util.QueryOperations.lessThan(it.get().property('")
                        .append(propertyName)
                        .append("').orElse(null),").append(value).append(")}");
                        break;
                case "lessEqual": query.append(".filter{util.QueryOperations.lessThanOrEquals(it.get().property('")
                    .append(propertyName)
                    .append("').orElse(null),").append(value).append(")}");
                    break;
                default: query.append(".filter{util.QueryOperations.equals(it.get().property('")
                                          .append(propertyName)
                                          .append("').orElse(null),").append(value).append(")}");
            }
        } else { // does not need to use Query Operations
                // Other property types use has with a predicate, for example greater with a
                // literal 30 writes .has('AGE',gt(30)). Any operator without a case, "equal"
                // included, writes a plain .has('NAME','x').
                switch (expression.operator) {
                case "notEqual": query.append(".has('").append(propertyName).append("',neq(")
                                                .append(value).append("))");
                                                break;
                case "greater": query.append(".has('").append(propertyName).append("',gt(")
                                            .append(value).append("))");
                                            break;
                case "greaterEqual": query.append(".has('").append(propertyName).append("',gte(")
                    .append(value).append("))");
                break;
                case "less": query.append(".has('").append(propertyName).append("',lt(")
                    .append(value).append("))");
                break;
                case "lessEqual": query.append(".has('").append(propertyName).append("',lte(")
                    .append(value).append("))");
                break;
                case "startsWith": query.append(".has('").append(propertyName).append("',sw(")
                                               .append(value).append("))");
                                                break;
                case "endsWith": query.append(".has('").append(propertyName).append("',ew(")
                                             .append(value).append("))");
                                             break;
                case "contains":  query.append(".has('").append(propertyName).append("',contains(")
                    .append(value).append("))");
                     break;
                default:  query.append(".has('").append(propertyName).append("',").append(value).append(")");
            }
        }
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
     * Holds the built script; each instance creates its own data map.
     */
    private static class QueryImpl implements Query {
        String script;
        DataMap dataMap = new DefaultDataMapFactory().create();
        Long limit;

        QueryImpl(String script, Long limit) {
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

    /**
     * Estimates the cost of walking the chain from one end: the first edge when reverse is false,
     * the last edge, walked from its toNode, when it is true. Step one adds the counts of the
     * start node's types plus each relationship record whose label and direction leave a start
     * type. Step two, if there is a second edge, adds the number of first-step edges that land on
     * an end type, times the second edge's matching relationship count, divided by the second
     * start node's type count. Edges after the second do not affect the estimate.
     */
    private long getComputedQueryTime(List<String> edgeKeys, Pattern pattern, GraphMetadata detailedMetadata,
                                      boolean reverse) {
        long calc = 0;
        long nextStepStartCount = 0;
        // First step
        QueryEdge queryEdge1 = !reverse ? pattern.edges.get(edgeKeys.get(0)) :
                pattern.edges.get(edgeKeys.get(edgeKeys.size()-1));
        QueryNode start1 = !reverse ? pattern.nodes.get(queryEdge1.fromNode) : pattern.nodes.get(queryEdge1.toNode);
        QueryNode end1 =  reverse ? pattern.nodes.get(queryEdge1.fromNode) : pattern.nodes.get(queryEdge1.toNode);
        Set<String> endTypes1 = new HashSet<>();
        for(EntityType type : end1.types) {
            endTypes1.add(type.value);
        }
        Collection<NodeType> nodeTypes = detailedMetadata.getNodeTypes();
        Collection<EdgeLabel> edgeLabels = detailedMetadata.getEdgeLabels();
        for(EntityType type : start1.types) {
            NodeType nodeType = getNodeType(nodeTypes, type.value);
            if (nodeType != null) {
                calc += nodeType.getCount();
            }
            String direction = queryEdge1.direction;
            // Walking the edge from the other end mirrors incoming and outgoing; both stays as it
            // is.
            if (reverse & !"both".equals(direction)) {
                direction = "incoming".equals(direction) ? "outgoing" : "incoming";
            }
            for(Label label : queryEdge1.labels) {
                // Every edge label must exist in the detailed metadata, because a null result here
                // fails when its node types are read.
                EdgeLabel edgeLabel = getEdgeLabel(edgeLabels, label.value);
                for (RelationshipNodesType relationshipNodesType : edgeLabel.getNodesTypes()) {
                    if ((type.value.equals(relationshipNodesType.getFromType()) &&
                            ("outgoing".equals(direction) || "both".equals(direction))) ||
                            (type.value.equals(relationshipNodesType.getToType()) &&
                                ("incoming".equals(direction) || "both".equals(direction)))) {
                        calc += relationshipNodesType.getCount();
                        // Only relationships that end on one of the next node's types feed the
                        // second step. For outgoing this means the record's toType, for incoming
                        // its fromType, and for both either one.
                        if ((endTypes1.contains(relationshipNodesType.getFromType()) &&
                                ("incoming".equals(direction) || "both".equals(direction))) ||
                                (endTypes1.contains(relationshipNodesType.getToType()) &&
                                        ("outgoing".equals(direction) || "both".equals(direction)))) {
                            nextStepStartCount += relationshipNodesType.getCount();
                        }
                    }
                }
            }
        }
        if (edgeKeys.size() > 1) {
            long nextStepNodeCount = 0;
            long nextStepEdgeCount = 0;
            // Second step
            QueryEdge queryEdge2 = !reverse ? pattern.edges.get(edgeKeys.get(1)) :
                    pattern.edges.get(edgeKeys.get(edgeKeys.size() - 2));
            QueryNode start2 = !reverse ? pattern.nodes.get(queryEdge2.fromNode) : pattern.nodes.get(queryEdge2.toNode);
            QueryNode end2 = reverse ? pattern.nodes.get(queryEdge2.fromNode) : pattern.nodes.get(queryEdge2.toNode);
            Set<String> endTypes2 = new HashSet<>();
            for(EntityType type : end2.types) {
                endTypes2.add(type.value);
            }
            for (EntityType type : start2.types) {
                NodeType nodeType = getNodeType(nodeTypes, type.value);
                if (nodeType != null) {
                    nextStepNodeCount += nodeType.getCount();
                }
                String direction = queryEdge2.direction;
                if (reverse & !"both".equals(direction)) {
                    direction = "incoming".equals(direction) ? "outgoing" : "incoming";
                }
                for (Label label : queryEdge2.labels) {
                    EdgeLabel edgeLabel = getEdgeLabel(edgeLabels, label.value);
                    for (RelationshipNodesType relationshipNodesType : edgeLabel.getNodesTypes()) {
                        if ((type.value.equals(relationshipNodesType.getFromType()) &&
                                ("outgoing".equals(direction) || "both".equals(direction))) ||
                                (type.value.equals(relationshipNodesType.getToType()) &&
                                        ("incoming".equals(direction) || "both".equals(direction)))) {
                            nextStepEdgeCount += relationshipNodesType.getCount();
                        }
                    }
                }
            }
            // Calculation = Start count from first * number of nodes deep in second / number of nodes - round down
            if (nextStepNodeCount > 0) {
                // Integer division rounds down. For example, start type A with 100 nodes and 400
                // A->B records gives 500 for step one, with 400 carried forward. If B has 200
                // nodes and 1000 B->C records, 400*1000/200 adds 2000, for a total of 2500. A zero
                // node count skips the term and avoids dividing by zero.
                calc += nextStepStartCount * nextStepEdgeCount / nextStepNodeCount;
            }
        }
        return calc;
    }

    /**
     * Linear search; null for a type missing from the metadata, which getComputedQueryTime counts
     * as zero nodes.
     */
    private NodeType getNodeType(Collection<NodeType> nodeTypes, String type) {
        for(NodeType nodeType : nodeTypes) {
            if (type.equals(nodeType.getType())) {
                return nodeType;
            }
        }
        return null;
    }

    /**
     * Linear search by label name; null when the label is not in the metadata.
     */
    private EdgeLabel getEdgeLabel(Collection<EdgeLabel> edgeLabels, String label) {
        for(EdgeLabel edgeLabel : edgeLabels) {
            if (label.equals(edgeLabel.getLabel())) {
                return edgeLabel;
            }
        }
        return null;
    }

    /**
     * Get a sequential list of edges, starting with either side
     * @param edges map of unsorted keys and edges.
     * @param preferredStartingNodes starting nodes that are preferred
     * @return the sorted edge keys, or null if no valid order was found
     */
    protected List<String> getSortedEdgeKeys(Map<String, QueryEdge> edges, List<String> preferredStartingNodes) {
        // Starts from the superclass's order and tries each edge in turn as the first edge until
        // one attempt links every edge. Attempts can flip edges through reverseEdge and
        // switchDirection, and those flips stay on the QueryEdge objects for later attempts and
        // for the query builders.
        List<String> edgeKeys = super.getSortedEdgeKeys(edges);
        List<String> sortedEdgeKeys = null;
        int index = 0;
        while (sortedEdgeKeys == null && index < edgeKeys.size()) {
            sortedEdgeKeys = this.getSortedEdgeKeys(edges, edgeKeys, index, preferredStartingNodes);
            index++;
        }
        return sortedEdgeKeys;
    }

    private List<String> getSortedEdgeKeys(Map<String, QueryEdge> edges, List<String> edgeKeys, int startIndex,
                                           List<String> preferredStartingNodes) {
        List<String> sortedEdgeKeys = new ArrayList<>();
        Set<String> startNodes = new HashSet<>();
        Set<String> endNodes = new HashSet<>();
        List<Integer> skippedIndexes = new ArrayList<>();
        sortedEdgeKeys.add(edgeKeys.get(startIndex));
        QueryEdge startEdge = edges.get(edgeKeys.get(startIndex));

        // With preferred nodes, the start edge must touch one of them. If only its toNode is
        // preferred, the edge is reversed so that the walk begins at a preferred node.
        if (preferredStartingNodes.size() > 0 && !preferredStartingNodes.contains(startEdge.fromNode)) {
            if (!preferredStartingNodes.contains(startEdge.toNode)) {
                return null; // This must start from an index according to rules
            } else {
                reverseEdge(startEdge);
            }
        }
        startNodes.add(startEdge.fromNode);
        endNodes.add(startEdge.toNode);
        // One pass in base order appends each edge that touches a node already reached. An edge
        // whose fromNode was reached keeps its orientation. An edge reached only through its
        // toNode is used from that end, and switchDirection is called on it. Edges touching
        // nothing reached yet are set aside for retry.
        for (int index=0; index < edgeKeys.size(); index++) {
            if (index != startIndex) {
                boolean changeDirection = false;
                QueryEdge queryEdge = edges.get(edgeKeys.get(index));
                if (!startNodes.contains(queryEdge.fromNode) && !endNodes.contains(queryEdge.fromNode)) {
                    if (!startNodes.contains(queryEdge.toNode) && !endNodes.contains(queryEdge.toNode)) {
                        if (!endNodes.contains(queryEdge.fromNode) && !endNodes.contains(queryEdge.toNode)) {
                            skippedIndexes.add(index);
                            continue;
                        }
                    } else {
                        changeDirection = true;
                    }
                }
                String fromNode = changeDirection ? queryEdge.toNode : queryEdge.fromNode;
                String toNode = changeDirection ? queryEdge.fromNode : queryEdge.toNode;
                startNodes.add(fromNode);
                endNodes.add(toNode);
                sortedEdgeKeys.add(edgeKeys.get(index));
                if (changeDirection) {
                    queryEdge.switchDirection();
                }
            }
        }
        // Set-aside edges are retried in repeated passes, since a later edge may have linked them.
        // A pass that places none means the pattern is disconnected, and null is returned. For
        // example, with e1 A-B, e2 C-D and e3 B-C, starting at e1 skips e2, adds e3, then places
        // e2 on retry, giving [e1,e3,e2].
        while (skippedIndexes.size() > 0) {
            int lastCount = skippedIndexes.size();
            List<Integer> retryIndexes = new ArrayList<>();
            retryIndexes.addAll(skippedIndexes);
            skippedIndexes.clear();
            for (Integer i : retryIndexes) {
                boolean changeDirection = false;
                QueryEdge queryEdge = edges.get(edgeKeys.get(i));
                if (!startNodes.contains(queryEdge.fromNode) && !endNodes.contains(queryEdge.fromNode)) {
                    if (!startNodes.contains(queryEdge.toNode) && !endNodes.contains(queryEdge.toNode)) {
                        if (!endNodes.contains(queryEdge.fromNode) && !endNodes.contains(queryEdge.toNode)) {
                            skippedIndexes.add(i);
                            continue;
                        }
                    } else {
                        changeDirection = true;
                    }
                }
                String fromNode = changeDirection ? queryEdge.toNode : queryEdge.fromNode;
                String toNode = changeDirection ? queryEdge.fromNode : queryEdge.toNode;
                startNodes.add(fromNode);
                endNodes.add(toNode);
                sortedEdgeKeys.add(edgeKeys.get(i));
                if (changeDirection) {
                    queryEdge.switchDirection();
                }
            }
            if (lastCount == skippedIndexes.size()) {
                return null; // cannot skip all
            }
        }
        return sortedEdgeKeys;
    }

    /**
     * Swaps the ends and mirrors the direction so the edge is read from its other node: both stays
     * both, incoming becomes outgoing, and every other value becomes incoming. For example, A->B
     * outgoing becomes from B to A incoming.
     */
    private void reverseEdge(QueryEdge startEdge) {
        String tempNode = startEdge.fromNode;
        startEdge.fromNode = startEdge.toNode;
        startEdge.toNode = tempNode;
        switch(startEdge.direction) {
            case "both":
                break;
            case "incoming":
                startEdge.direction = "outgoing";
                break;
            default:
                startEdge.direction = "incoming";
                break;
        }
    }

    /**
     * True when each edge starts at the previous edge's toNode, so [A->B, B->C] is one chain while
     * [A->B, A->C] is not; an empty list counts as a chain.
     */
    private boolean isSingleTraversal(List<String> edges, Pattern pattern) {
        boolean isSingleTraversal = true;
        String lastNode = null;
        for (String edge : edges) {
            QueryEdge queryEdge = pattern.edges.get(edge);
            if (lastNode != null && !lastNode.equals(queryEdge.fromNode)) {
                isSingleTraversal = false;
                break;
            }
            lastNode = queryEdge.toNode;
        }
        return isSingleTraversal;
    }

    /**
     * Any single fixed-direction edge rules out the linear chain form in parseQueryScript.
     */
    private boolean hasFixedDirection(Collection<QueryEdge> edges) {
        boolean hasFixedDirection = false;
        for (QueryEdge queryEdge : edges) {
            if (queryEdge.isFixedDirection()) {
                hasFixedDirection = true;
                break;
            }
        }
        return hasFixedDirection;
    }

    /**
     * Collects clauses for one element. No clauses print as an empty string, one prints unwrapped,
     * and several print inside and(...) or or(...) according to the or flag. Because the output
     * then starts with a function name rather than a dot, callers append their own dot or wrap it
     * in where(...).
     */
    private class WhereClause {
        boolean or = false;
        List<String> clauses = new ArrayList<>();

        @Override
        public String toString() {
            StringBuilder clauseBuilder = new StringBuilder();
            if (clauses.size() > 1) {
                if (or) {
                    clauseBuilder.append("or(");
                } else {
                    clauseBuilder.append("and(");
                }
            }
            boolean addedFirst = false;
            for (String clause : clauses) {
                if (addedFirst) {
                    clauseBuilder.append(",");
                } else {
                    addedFirst = true;
                }
                clauseBuilder.append(clause);
            }
            if (clauses.size() > 1) {
                clauseBuilder.append(")");
            }
            return clauseBuilder.toString();
        }
    }
}
