/*
 * Turns a Rule (a root, ordered steps and options) into the text of a Gremlin-Groovy traversal
 * script plus an optional result limit, all fixed at construction. The constructor reads the
 * options, then parseQueryScript appends to one StringBuilder in a fixed order: a guard on missing
 * input fields, the traversal start taken from the root, each step, and finally select or project
 * steps. The body of each step is written by the subclass's processStep, which can reuse parseStep
 * and beforeStepProcess. Each output goes through appendResults, which adds a label to the shared
 * wherePaths list; the final select reads those labels back in the same order. The atNode flag is
 * passed from step to step so each step knows whether the traverser is on a vertex or an edge.
 */
package com.g1.dcg.graph.query;

import com.g1.cdq.util.StringUtil;
import com.g1.dcg.graph.GraphException;
import com.g1.dcg.graph.query.model.EntityType;
import com.g1.dcg.graph.query.model.Expression;
import com.g1.dcg.graph.query.model.Filter;
import com.g1.dcg.graph.query.model.Label;
import com.g1.dcg.graph.query.model.Option;
import com.g1.dcg.graph.query.model.Options;
import com.g1.dcg.graph.query.model.Results;
import com.g1.dcg.graph.query.model.Root;
import com.g1.dcg.graph.query.model.Rule;
import com.g1.dcg.graph.query.model.Step;
import com.g1.dcg.stage.DataMap;
import com.pb.spectrum.platform.server.common.data.DefaultDataMapFactory;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Builds a Traversal query script based off a given rule object.
 */
abstract class AbstractQueryBuilder implements Query {

    /**
     * Compared with step.from and step.to; only NODE is ever tested, so any other value is treated
     * as an edge.
     */
    static final String NODE = "Node";
    static final String EDGE = "Edge";

    private final String script;
    private final DataMap dataMap;
    private final Long limit;

    /**
     * Throws GraphException for a null rule; otherwise everything is computed once here, so the
     * getters return fixed values and the DataMap is the one QueryImpl created.
     */
    AbstractQueryBuilder(Rule rule) {
        if (rule == null) {
            throw new GraphException("No rule defined");
        }
        Query query = parseRuleQuery(rule);
        this.script = query.getScript();
        this.dataMap = query.getDataMap();
        this.limit = query.getLimit();
    }

    private Query parseRuleQuery(Rule rule) {
        // Defaults are no limit and both kinds of traversal included. Option names must match
        // exactly, and a later duplicate overrides an earlier one. Boolean.valueOf yields false
        // for anything but "true" in any case, including null. A resultLimit that is not a valid
        // long lets NumberFormatException escape.
        long resultLimit = 0;
        boolean includePartialTraversal = true;
        boolean includeCircularTraversal = true;
        Options options = rule.options;
        if (options != null) {
            List<Option> optionList = options.option;
            if (optionList != null && !optionList.isEmpty()) {
                for (Option option : optionList) {
                    if (option.name != null && option.name.equals("includePartialTraversal")) {
                        includePartialTraversal = Boolean.valueOf(option.value);
                        continue;
                    }
                    if (option.name != null && option.name.equals("includeCircularTraversal")) {
                        includeCircularTraversal = Boolean.valueOf(option.value);
                        continue;
                    }
                    if (option.name != null && option.name.equals("resultLimit")) {
                        resultLimit = Long.parseLong(option.value);
                    }
                }
            }
        }
        String script = parseQueryScript(rule, includePartialTraversal, includeCircularTraversal);
        // A limit of 0, whether the default or an explicit "0", means no limit and is reported as
        // null.
        return new QueryImpl(script, resultLimit == 0 ? null : resultLimit);
    }

    private String parseQueryScript(Rule rule, boolean includePartialTraversal, boolean includeCircularTraversal) {
        List<String> wherePaths = new ArrayList<String>();
        StringBuilder query = new StringBuilder();
        Root root = rule.root;
        // When the last step is the only output, the loop below would wrap no step in optional(
        // anyway. Clearing the flag here also keeps the strategy import and the choose fallback
        // out of the script.
        boolean onlyLastStepOutput = checkOutputRequirementsAndOnlyLastStepOutput(rule);
        includePartialTraversal = includePartialTraversal && !onlyLastStepOutput;

        List<Step> steps = rule.step == null ? Collections.<Step>emptyList() : rule.step;

        boolean atNode = parseRootObject(query, root, includePartialTraversal, anyStepUsesDedup(steps), wherePaths);
        boolean priorStepWasOutput = root.results != null;
        int optionalStepCount = 0;
        if (!steps.isEmpty()) {
            Set<String> referencedSteps = getReferencedSteps(steps);
            int stepNumber = 1;
            boolean firstStepOutput = false;
            for (Step step : steps) {
                ResultsResult stepResultsResult = parseResults(step.results);
                // Once the root or any earlier step has produced output, every later step is
                // wrapped in optional( so a traverser that fails there keeps the labels it already
                // has. Example: root outputs and there are two steps, giving "optional(step1.\n
                // optional(step2", which the block below closes with "))".
                firstStepOutput = firstStepOutput || priorStepWasOutput;
                if (includePartialTraversal && firstStepOutput) {
                    query.append("optional(");
                    optionalStepCount++;
                }
                atNode = processStep(query, step, priorStepWasOutput, stepResultsResult, includePartialTraversal,
                        includeCircularTraversal, atNode, stepNumber, referencedSteps, wherePaths);
                appendNewLine(query);
                priorStepWasOutput = stepResultsResult != null;
                stepNumber++;
            }
            // The separator after the last step is removed so the closing parentheses attach
            // directly to it. One separator is then restored before the select steps.
            if (includePartialTraversal) {
                removeNewLine(query);
                for (int i = 0; i < optionalStepCount; i++) {
                    query.append(')');
                }
                appendNewLine(query);
            }
        }
        appendSelectSteps(query, includePartialTraversal, wherePaths);
        return query.toString();
    }

    /**
     * True as soon as one step has dedup set; an empty list gives false.
     */
    private boolean anyStepUsesDedup(List<Step> steps) {
        for (Step step : steps) {
            if (step.dedup) {
                return true;
            }
        }
        return false;
    }

    /**
     * Counts outputs over the root and all steps and throws IllegalArgumentException when there
     * are none. Returns true only when exactly one output exists and it is the last element.
     * Example: root without results and steps [no, yes] gives count 1 and last true, so true; root
     * with results and steps [no] gives false.
     */
    private boolean checkOutputRequirementsAndOnlyLastStepOutput(Rule rule) {
        // Require at least one step to have an output
        boolean lastStepOutput = rule.root.results != null;
        int outputCount = lastStepOutput ? 1 : 0;
        if (rule.step != null && !rule.step.isEmpty()) {
            for (Step step : rule.step) {
                lastStepOutput = step.results != null;
                outputCount += lastStepOutput ? 1 : 0;
            }
        }

        if (outputCount == 0) {
            throw new IllegalArgumentException("At least one step in query must be output");
        }
        return lastStepOutput && outputCount == 1;
    }

    /**
     * The separator is exactly four characters, and removeNewLine strips four characters, so the
     * two must stay the same length.
     */
    private void appendNewLine(StringBuilder query) {
        query.append(".\n  ");
    }

    /**
     * Precondition: query ends with a four-character separator. appendSelectSteps also uses this
     * to strip ",\n  ".
     */
    private void removeNewLine(StringBuilder query) {
        query.setLength(query.length() - 4);
    }

    /**
     * Gathers, across all steps, the valueSource of each filter expression for which
     * valueIsContainer() holds. beforeStepProcess compares prior step names ("Root", "Step1", ...)
     * against this set.
     */
    private static Set<String> getReferencedSteps(List<Step> steps) {
        Set<String> referencedSteps = new HashSet<String>();
        for (Step step : steps) {
            if (step.filters != null && step.filters.expressions != null) {
                for (Expression expression : step.filters.expressions) {
                    if (expression.valueIsContainer()) {
                        referencedSteps.add(expression.valueSource);
                    }
                }
            }
        }
        return referencedSteps;
    }

    /**
     * Writes one step's traversal text into query and returns whether the traverser ends on a
     * vertex; that value becomes atNode for the next step. It may call parseStep, which adds the
     * step's label to wherePaths.
     */
    protected abstract boolean processStep(StringBuilder query , Step step, boolean priorStepWasOutput,
            ResultsResult resultsResult, boolean includePartialTraversal, boolean includeCircularTraversal,
            boolean atNode, int stepNumber, Set<String> referencedSteps, List<String> wherePaths);

    private boolean parseRootObject(StringBuilder query, Root root, boolean includePartialTraversal,
            boolean anyStepUsesDedup, List<String> wherePaths) {
        boolean isFieldValue = "field".equals(root.valueSource);
        boolean isFieldValue2 = "field".equals(root.valueSource2);
        // The guard comes before "graph.traversal()", so the script returns an empty list as soon
        // as a referenced input field is missing. Example: a field-valued propertyValue "zip"
        // yields "if (data['zip'] == null) return []".
        appendNullValueCondition(query, root, isFieldValue, isFieldValue2);

        query.append("graph.traversal()");

        appendTraversalModifiers(query, includePartialTraversal, anyStepUsesDedup);
        appendNewLine(query);

        // Only allEdges starts on edges. A source other than the three listed appends no start
        // step after the separator.
        boolean atNode = true;
        switch (root.source) {
            case "allNodes":
                query.append("V()");
                break;
            case "allEdges":
                query.append("E()");
                atNode = false;
                break;
            // Builds V().has('prop', predicate). EXACT, also chosen when searchType is null,
            // compares by equality; the four range types go to buildRangeQuery; every other name
            // goes to buildFuzzyQuery, which throws for unknown names.
            case "selectNodes":
                query.append("V().has('");
                query.append(escapeStringLiteral(root.propertyName));
                query.append("', ");
                String searchType = root.searchType;
                searchType = searchType == null ? "EXACT" : searchType;

                if ("EXACT".equals(searchType)) {
                    appendPropertyValue(query, root.propertyValue, isFieldValue);
                    query.append(")");
                } else {
                    switch (searchType) {
                        case "NUMERICRANGE":
                        case "DATERANGE":
                        case "TIMERANGE":
                        case "DATETIMERANGE":
                            isFieldValue2 = "field".equals(root.valueSource2);
                            buildRangeQuery(query, root, isFieldValue, isFieldValue2);
                            break;
                        default:
                            String searchMetric = root.searchMetric == null ? "" : root.searchMetric;
                            buildFuzzyQuery(query, root, isFieldValue, searchType, searchMetric);
                            break;
                    }
                }
                break;
            default:
                break;
        }

        parseTypeFilter(query, root.types);
        parseFilters(query, root.filters);
        ResultsResult resultsResult = parseResults(root.results);
        if (resultsResult != null) {
            appendResults(query, resultsResult, wherePaths, atNode);
        }

        // This separator lets the first step, or the select steps, follow the root directly.
        appendNewLine(query);
        return atNode;
    }

    private void appendNullValueCondition(StringBuilder query, Root root, boolean isFieldValue,
            boolean isFieldValue2) {
        // Each field-valued bound gets a null check; when both are field-valued, the checks are
        // joined with || in one condition.
        if (isFieldValue) {
            query.append("if (data['").append(escapeStringLiteral(root.propertyValue)).append("'] == null");
            if (isFieldValue2) {
                query.append(" || data['").append(escapeStringLiteral(root.propertyValue2)).append("'] == null");
            }
            query.append(") return []\n");
        } else if (isFieldValue2) {
            query.append("if (data['").append(escapeStringLiteral(root.propertyValue2))
                    .append("'] == null) return []\n");
        }
    }

    private void appendTraversalModifiers(StringBuilder query, boolean includePartialTraversal,
            boolean anyStepUsesDedup) {
        // The import is inserted at position 0, ahead of the null guard, because an import must
        // lead the script. The strategy is removed on the traversal source only when partial
        // traversal and dedup are both in use.
        if (includePartialTraversal && anyStepUsesDedup) {
            query.insert(0, "import org.apache.tinkerpop.gremlin.process.traversal.strategy.optimization.PathRetractionStrategy;\n\n");
            query.append(".withoutStrategies(PathRetractionStrategy)");
        }
    }

    private void parseTypeFilter(StringBuilder query, List<EntityType> types) {
        if (types != null && !types.isEmpty()) {
            // Each type is followed by "','", and trimming two characters leaves the closing
            // quote. Example: types A and B give .has('_stp_type', within('A','B')).
            query.append(".has('_stp_type', within('");
            for (EntityType type : types) {
                query.append(escapeStringLiteral(type.value)).append("','");
            }
            query.setLength(query.length() - 2);
            query.append("))");
        }
    }

    /**
     * The same string goes into wherePaths and into .as(), so the select steps written at the end
     * refer to exactly these labels.
     */
    void appendResults(StringBuilder query, ResultsResult resultsResult, List<String> wherePaths, boolean atNode) {
        String wherePath = getWherePath(resultsResult, atNode);
        wherePaths.add(wherePath);
        query.append(".as('").append(escapeStringLiteral(wherePath)).append("')");
    }

    /**
     * Strips one leading slash and adds a trailing slash to a non-empty path. Examples: path
     * "/out" with name "person" gives "out/person", with isList gives "out/person/person", and
     * with nameAsType on a node gives "out/person.$(_stp_type)". parseResults rejects isList
     * combined with nameAsType, so the last line never mixes the two.
     */
    String getWherePath(ResultsResult resultsResult, boolean atNode) {
        String path = resultsResult.path == null ? "" : resultsResult.path;
        path = path.startsWith("/") ? path.substring(1) : path;
        path = path.isEmpty() || path.endsWith("/") ? path : path + "/";
        
        String name = resultsResult.name;
        if (resultsResult.nameAsType) {
            String nameAsTypeString = atNode ? "$(_stp_type)" : "$(_stp_label)";
            name = resultsResult.name == null || resultsResult.name.isEmpty() ? nameAsTypeString :
                    resultsResult.name + "." + nameAsTypeString;
        }
        
        return resultsResult.isList ? path + resultsResult.name + '/' + name : path + name;
    }

    private boolean listHasDuplicates(List<String> stringList) {
        Set<String> stringSet = new HashSet<String>(stringList);
        return stringSet.size() < stringList.size();
    }

    private void appendSelectSteps(StringBuilder query, boolean includePartialTraversal, List<String> wherePaths) {
        // Labels used more than once need Pop.mixed, which makes select return a single value for
        // a label seen once and a list for a repeated one.
        boolean usePopMixed = listHasDuplicates(wherePaths);
        if (wherePaths.isEmpty()) {
            return;
        } else if (wherePaths.size() == 1) {
            appendProjectStep(query, wherePaths.get(0), usePopMixed);
        } else if (!includePartialTraversal) {
            query.append("select(");
            if (usePopMixed) {
                query.append("Pop.mixed,");
            }
            appendWherePaths(query, wherePaths);
            query.append(')');
        } else {
            // Builds nested choose steps that try the widest prefix of labels first and fall back
            // to shorter ones when later optional steps left labels unset. Example: labels a, b, c
            // give choose(select('a','b','c'), select('a','b','c'), choose(select('a','b'),
            // select('a','b'), project('a').by(select('a')))).
            int lastWherePathIndex = wherePaths.size() - 1;
            for (int i = lastWherePathIndex; i > 0; i--) {
                query.append("choose(");
                query.append("select(");
                if (usePopMixed) {
                    query.append("Pop.mixed,");
                }
                appendWherePaths(query, wherePaths.subList(0, i + 1));
                query.append("), select(");
                if (usePopMixed) {
                    query.append("Pop.mixed,");
                }
                appendWherePaths(query, wherePaths.subList(0, i + 1));
                query.append("),\n  ");
            }
            // Strips the ",\n  " after the innermost choose so the project fallback becomes its
            // third argument.
            removeNewLine(query);
            query.append(", ");
            appendProjectStep(query, wherePaths.get(0), usePopMixed);
            for (int i = 0; i < lastWherePathIndex; i++) {
                query.append(')');
            }
        }
    }

    /**
     * Example: label "a" gives project('a').by(select('a')), so even a single output comes back as
     * a map keyed by its label.
     */
    private void appendProjectStep(StringBuilder query, String wherePath, boolean usePopMixed) {
        String escapedWherePath = escapeStringLiteral(wherePath);
        query.append("project('").append(escapedWherePath).append("').by(select(");
        if (usePopMixed) {
            query.append("Pop.mixed,");
        }
        query.append("'").append(escapedWherePath).append("'))");
    }

    /**
     * The list must be non-empty; otherwise setLength would cut off the character before it.
     */
    private void appendWherePaths(StringBuilder query, List<String> wherePaths) {
        for (String wherePath : wherePaths){
            query.append("'").append(escapeStringLiteral(wherePath)).append("',");
        }
        query.setLength(query.length() - 1);
    }

    /**
     * Writes all expressions into one filter closure. A null filter, a null expression list or an
     * empty list writes nothing.
     */
    void parseFilters(StringBuilder query, Filter filters) {
        if(filters == null) {
            return;
        }
        boolean startedFilter = false;
        boolean startedExpression = false;
        if (filters.expressions != null) {
            for (Expression expression : filters.expressions) {
                if (!startedFilter) {
                    query.append(".filter{");
                    startedFilter = true;
                }

                if (!startedExpression) {
                    startedExpression = true;
                    // The first expression must not carry a LogicalOperator
                    if (!StringUtil.isBlank(expression.getLogicalOperator())) {
                        throw new GraphException(
                                "Expected blank LogicalOperator attribute for first Expression in a list for property: "
                                + expression.propertyName);
                    }
                }
                
                // Unescapes the literal value in place on the Expression object, so running
                // parseFilters twice over the same Filter would unescape it twice.
                if (expression.valueIsLiteral()) {
                    expression.value = com.g1.dcg.graph.util.StringUtil.replace(expression.value, "\\\\", '\\');
                    expression.value = com.g1.dcg.graph.util.StringUtil.replace(expression.value, "\\'", '\'');
                }
                new FilterExpression(expression).appendExpression(query);
            }
            if (startedFilter) {
                query.append("}");
            }
        }
    }

    /**
     * A null path becomes empty. Throws IllegalArgumentException when isList and nameAsType are
     * both set.
     */
    private ResultsResult parseResults(Results results) {
        if (results == null) {
            return null;
        }
        ResultsResult resultsResult = new ResultsResult();
        resultsResult.path = results.path == null ? "" : results.path;
        resultsResult.nameAsType = results.nameAsType;
        resultsResult.name = results.name;
        resultsResult.isList = results.isList;
        if (resultsResult.isList && resultsResult.nameAsType) {
            throw new IllegalArgumentException("isList not supported with nameAsType");
        }
        return resultsResult;
    }


    /**
     * Writes, in order, the iterations check, the direction, label and type text, the filters
     * unless skipFilter is set, then dedup and simplePath. The label comes last, so .as() marks
     * elements that passed all of these. Returns toNode for the caller to use as the next atNode.
     */
    boolean parseStep(StringBuilder query, Step step, boolean atNode, ResultsResult resultsResult,
            boolean includeCircularTraversal, int stepNumber, Set<String> referencedSteps, boolean skipFilter,
            List<String> wherePaths) {
        Boolean dedup = step.dedup;

        checkStepIterations(step);

        boolean toNode = beforeStepProcess(query, step, atNode, stepNumber, referencedSteps, true);
        if (!skipFilter) {
            parseFilters(query, step.filters);
        }

        if (dedup) {
            query.append(".dedup()");
        }
        // simplePath drops traversers whose path revisits an element, which is how circular
        // traversals are excluded.
        if (!includeCircularTraversal) {
            query.append(".simplePath()");
        }
        if (resultsResult != null) {
            appendResults(query, resultsResult, wherePaths, toNode);
        }

        return toNode;
    }

    /**
     * Only a null value or "1" is accepted; anything else throws.
     */
    private static void checkStepIterations(Step step) {
        String iterations = step.iterations;
        if (iterations != null) {
            if (!"1".equals(iterations)) {
                throw new IllegalArgumentException("Iterations not supported.");
            }
        }
    }

    boolean beforeStepProcess(StringBuilder query, Step step, boolean atNode, int stepNumber, Set<String> referencedSteps,
            boolean startOfStep) {
        boolean fromNode = step.from.equals(NODE);
        boolean toNode = step.to.equals(NODE);
        if (!fromNode && !toNode) {
            throw new GraphException("Step attribute for from and to cannot both be Edge: " + step);
        }

        // Example: step 2 with "Step1" referenced writes "sideEffect{Step1 = it.get()}.", storing
        // the element reached by step 1 under that name before the traversal moves on.
        if (startOfStep) {
            String priorStepName = stepNumber == 1 ? "Root" : "Step" + (stepNumber - 1);
            if (referencedSteps.contains(priorStepName)) {
                query.append("sideEffect{").append(priorStepName).append(" = it.get()}.");
            }
        }

        switch(step.direction) {
            case "both":
                // From an edge, "other" with the V suffix gives otherV, which relies on the vertex
                // the traverser came from. Step 1 starting at root edges has no such vertex, so
                // bothV is used there.
                query.append(!fromNode && !(stepNumber == 1 && startOfStep) ? "other" : "both");
                break;
            case "incoming" :
                // On an edge, incoming maps to out, so the V suffix gives outV, and outgoing maps
                // to in, giving inV. On a vertex the names map directly.
                query.append(atNode ? getInString(query) : "out");
                break;
            case "outgoing":
                query.append(atNode ? "out" : getInString(query));
                break;
            default:
                throw new GraphException("Step direction type is unsupported: " + step.direction);
        }

        // Vertex to edge adds E (outE, inE, bothE), edge to vertex adds V, and vertex to vertex
        // adds nothing. Example: outgoing from node to node with label knows gives out('knows').
        if (!toNode) {
            query.append('E');
        } else if (!fromNode) {
            query.append('V');
        }

        List<Label> labels = step.labels;
        if (labels != null && !labels.isEmpty()) {
            boolean startedLooping = false;
            for (Label label : labels) {
                if (startedLooping) {
                    query.append("','");
                } else {
                    query.append("('");
                    startedLooping = true;
                }
                query.append(escapeStringLiteral(label.value));
            }
            if (startedLooping) {
                query.append("')");
            }
        } else {
            query.append("()");
        }

        parseTypeFilter(query, step.types);
        return toNode;
    }

    /**
     * "in" is a Groovy keyword, so directly after an open parenthesis, as in "optional(", it must
     * be written as __.in. Elsewhere it follows a dot.
     */
    private static String getInString(StringBuilder query) {
        return query.charAt(query.length() - 1) == '(' ? "__.in" : "in";
    }

    /**
     * Example: property age with values 10 and 20 gives V().has('age', gte('10').and(lte('20'))).
     * The last three parentheses close lte, and, and has.
     */
    private void buildRangeQuery(StringBuilder query, Root root, boolean isFieldValue, boolean isFieldValue2) {
        query.append("gte(");
        appendPropertyValue(query, root.propertyValue, isFieldValue);
        query.append(").and(lte(");
        appendPropertyValue(query, root.propertyValue2, isFieldValue2);
        query.append(")))");
    }

    private void buildFuzzyQuery(StringBuilder query, Root root, boolean isFieldValue, String searchType,
            String searchMetric) {
        // Only FUZZY appends searchMetric after the value, written as given; the other types pass
        // just the value. The final "))" closes the predicate and has.
        switch (searchType) {
            case "FUZZY":
                query.append("fuzzy(");
                appendPropertyValue(query, root.propertyValue, isFieldValue);
                query.append(", ").append(searchMetric);
                break;
            case "STARTSWITH":
                query.append("sw(");
                appendPropertyValue(query, root.propertyValue, isFieldValue);
                break;
            case "ENDSWITH":
                query.append("ew(");
                appendPropertyValue(query, root.propertyValue, isFieldValue);
                break;
            case "CONTAINS":
                query.append("contains(");
                appendPropertyValue(query, root.propertyValue, isFieldValue);
                break;
            case "WILDCARD":
                query.append("wildcard(");
                appendPropertyValue(query, root.propertyValue, isFieldValue);
                break;
            case "ANY":
                query.append("containsAny(");
                appendPropertyValue(query, root.propertyValue, isFieldValue);
                break;
            case "ALL":
                query.append("containsAll(");
                appendPropertyValue(query, root.propertyValue, isFieldValue);
                break;
            default:
                throw new UnsupportedOperationException("Unsupported search type: " + searchType);
        }
        query.append("))");
    }

    private void appendPropertyValue(StringBuilder query, String propertyValueOrFieldName,
            boolean isFieldValue) {
        // A field value becomes a lookup in the script's data map; any other value becomes a
        // quoted literal.
        if (isFieldValue) {
            query.append("data['").append(escapeStringLiteral(propertyValueOrFieldName)).append("']");
        } else {
            query.append("'").append(escapeStringLiteral(cleanPropertyValue(propertyValueOrFieldName))).append("'");
        }
    }

    /**
     * Backslashes are doubled before quotes are escaped; in the other order, the backslash added
     * before each quote would itself be doubled. Example: O'Brien becomes O\'Brien. Null stays
     * null and is appended as the text "null".
     */
    private static String escapeStringLiteral(String value) {
        if (value == null) {
            return null;
        }
        return value.replace("\\", "\\\\").replace("'", "\\'");
    }

    /**
     * Undoing existing escapes first keeps escapeStringLiteral from escaping twice. Example: the
     * input O\'Brien cleans to O'Brien and is written as O\'Brien.
     */
    private String cleanPropertyValue(String propertyValue) {
        String s = com.g1.dcg.graph.util.StringUtil.replace(propertyValue, "\\\\", '\\');
        return com.g1.dcg.graph.util.StringUtil.replace(s, "\\'", '\'');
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
     * Holds the results of parsing while the constructor copies them. Each instance creates its
     * own DataMap through the factory.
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
}
