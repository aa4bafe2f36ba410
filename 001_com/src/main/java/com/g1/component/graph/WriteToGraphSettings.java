/*
 * Parses the Write to Graph stage's XML settings into a graph name, stage flags, node and edge
 * definitions, node property index types and a flat map of fields. Most problems are recorded in a
 * ValidationResults and parsing goes on, but unknown field types and unknown index type names
 * throw instead. parseXml reads the options before the nodes and edges because the initial-load
 * flag set there is copied into every node and edge and forces their update option to
 * NEVER_OVERWRITE. Node, edge, property and condition locations are stored as relative paths built
 * by getRelativeXPath, which normalizes both paths with standardizePath and then climbs with ../
 * from the source to their shared ancestor. The getters hand back the same collections the parser
 * fills.
 */
package com.g1.component.graph;

import com.g1.dcg.graph.metadata.PropertyIndexType;
import com.g1.dcg.stage.Settings;
import com.g1.dcg.stage.ValidationResults;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.dom4j.Document;
import org.dom4j.Element;

/**
* Settings file for Write to Graph STP's
*/
public class WriteToGraphSettings extends AbstractGraphSettings implements Settings {

    /* Option Names */
    static final String OPTION_UPDATE_ITEM = "updateExistingItem";

    /**
     * Ids of stage-level options; parseXml removes each one from stageOptions as it reads it into
     * a boolean field.
     */
    private static final String OPTION_CLEAR_GRAPH = "clearGraph";
    private static final String OPTION_INITIAL_LOAD = "batchMode";
    /**
     * Option texts accepted for updateExistingItem. Each maps to one UpdateOptions constant, and
     * any other text leaves the default ALWAYS.
     */
    private static final String OPTION_UPDATE_VALUE_UNLESS_NULL_INPUT = "UNLESS_NULL_INPUT";
    private static final String OPTION_UPDATE_VALUE_NEVER_WITH_EMPTY_DATA = "NEVER_WITH_EMPTY_DATA";
    private static final String OPTION_UPDATE_VALUE_NEVER_OVERWRITE = "NEVER_OVERWRITE";

    /** Settings for the stage, which are organized by id */
    private final Map<String, String> stageOptions = new HashMap<>(2);

    /**
     * Taken from the name attribute of the graph element; it stays null if that element is absent.
     */
    private String graphName;
    private boolean clearGraph;
    private boolean initialLoad;
    /**
     * Always false after parsing when initialLoad is true, whatever the option text says.
     */
    private boolean concurrentWriteMode;
    private boolean removeOrphanedNodes;

    /**
     * Keyed by the node's id attribute. A second node with the same id replaces the first one in
     * this map.
     */
    private final Map<String, Node> nodes = new HashMap<>();
    /**
     * Kept in document order. An edge is added as soon as it is created, so it stays in this list
     * even when its attributes add errors.
     */
    private final List<Edge> edges = new ArrayList<>();
    /**
     * Keyed by the field's full slash-separated path, for example "address/city" for a city field
     * inside an address schema field.
     */
    private final Map<String, Field> fields = new HashMap<>();

    /* Property Index Types, keyed by the property */
    private final Map<String, PropertyIndexType> nodePropertyIndexes = new HashMap<>();
    /**
     * These three stay EXACT unless an index entry names _stp_id, _stp_type or _stp_label. Every
     * other indexed property goes into nodePropertyIndexes instead.
     */
    private PropertyIndexType nodeIdIndexType = PropertyIndexType.EXACT;
    private PropertyIndexType nodeTypeIndexType = PropertyIndexType.EXACT;
    private PropertyIndexType nodeLabelIndexType = PropertyIndexType.EXACT;

    public String getGraphName() {
        return graphName;
    }

    public boolean isClearGraph() {
        return clearGraph;
    }

    boolean isInitialLoad() {
        return initialLoad;
    }

    public boolean isConcurrentWriteMode() {
        return concurrentWriteMode;
    }

    public boolean isRemoveOrphanedNodes() {
        return removeOrphanedNodes;
    }

    /**
     * Returns the live map that parseXml fills, not a copy, so callers see and share its contents.
     */
    public Map<String, Node> getNodes() {
        return nodes;
    }

    public List<Edge> getEdges() {
        return edges;
    }

    public Map<String, Field> getFields() {
        return fields;
    }

    /**
     * Fills every field of this object from the document in a fixed order: graph, options,
     * indexes, nodes, edges and then fields. It returns the collected errors.
     */
    @Override
    protected ValidationResults parseXml(Document document) {
        final ValidationResults results = new ValidationResults();

        Element rootElement = document.getRootElement();
        // If the root element has the wrong name, only this error is added. Nothing else is read,
        // and every field keeps its default.
        if (!rootElement.getQName().getName().equals("WriteToGraphSettings")) {
            results.addError("Stage is missing the required configuration settings");
        } else {

            // Graph name
            Element e = getElement(results, rootElement, "graph");
            if (e != null) {
                graphName = getAttribute(results, e, "name", true);
            }

            // Simple Options
            e = getElement(results, rootElement, "options");
            if (e != null) {
                List<Element> elems = getElements(results, e, "option");
                if (elems != null) {
                    for (Element optionElement : elems) {
                        // Maps option id to element text. When an id appears twice, the later text
                        // wins.
                        stageOptions.put(optionElement.attributeValue("id"), optionElement.getText());
                    }
                    // Boolean.parseBoolean gives false for null, so a missing option means false.
                    // Only the text "true" in any letter case gives true. Options that are not
                    // removed here stay in stageOptions.
                    clearGraph = Boolean.parseBoolean(stageOptions.remove(OPTION_CLEAR_GRAPH));
                    initialLoad = Boolean.parseBoolean(stageOptions.remove(OPTION_INITIAL_LOAD));
                    String valueString = stageOptions.remove("concurrentWriteMode");
                    concurrentWriteMode = Boolean.parseBoolean(valueString);
                    // Initial load turns concurrent writing off even when it was requested.
                    if (initialLoad) {
                        concurrentWriteMode = false;
                    }
                    removeOrphanedNodes = Boolean.parseBoolean(stageOptions.remove("removeOrphanedNodes"));
                }
            }

            // Nodes
            Element nodesElement = getElement(results, rootElement, "nodes");
            if (nodesElement != null) {

                Element indexesElement = getElement(results, nodesElement, "indexes", false);
                if (indexesElement != null) {
                    List<Element> indexElements = getElements(results, indexesElement, "index");
                    if (indexElements != null) {
                        for (Element indexElement : indexElements) {
                            String property = getAttribute(results, indexElement, "property", true);
                            // valueOf needs the exact constant name of PropertyIndexType. Any
                            // other text throws IllegalArgumentException instead of adding a
                            // validation error.
                            PropertyIndexType type = PropertyIndexType.valueOf(getAttribute(results, indexElement, "type", true));

                            // A missing property attribute (null) makes this switch throw a
                            // NullPointerException.
                            // The id, type and label indexes are kept in their own fields.
                            switch (property) {
                                case "_stp_id":
                                    nodeIdIndexType = type;
                                    break;
                                case "_stp_type":
                                    nodeTypeIndexType = type;
                                    break;
                                case "_stp_label":
                                    nodeLabelIndexType = type;
                                    break;
                                default:
                                    nodePropertyIndexes.put(property, type);
                            }
                        }
                    }
                }

                // Reads initialLoad, so the options block above must already have run.
                final List<Element> nodeElements = getElements(results, nodesElement, "node");
                if (nodeElements != null) {
                    for (Element nodeElement : nodeElements) {
                        Node node = new Node();
                        node.initialLoad = initialLoad;
                        // The id is assigned inside the put call, so the map key and node.id are
                        // the same value.
                        nodes.put(node.id = getAttribute(results, nodeElement, "id", true), node);
                        // For id "person", the path from the root "/" is "./person". A null id
                        // yields ".".
                        node.idEncoded = getRelativeXPath("/", node.id);   // prepare for expression building
                        node.name = getAttribute(results, nodeElement, "name", true);

                        final Element nodePropertiesElement = getElement(results, nodeElement, "properties");
                        if (nodePropertiesElement != null) {
                            final List<Element> nodePropertyElements =
                                    getElements(results, nodePropertiesElement, "property");
                            if (nodePropertyElements != null) {
                                for (final Element nodePropertyElement : nodePropertyElements) {
                                    final String id = getAttribute(results, nodePropertyElement, "id", true);
                                    if (id != null) {
                                        // The name may be null because the attribute is not
                                        // required. The path is relative to the node id, so
                                        // property "person/name" under node "person" becomes
                                        // "./name".
                                        node.propertyNames.put(id,
                                                getAttribute(results, nodePropertyElement, "name", false));
                                        node.propertyPaths.put(id, getRelativeXPath(node.id, id));
                                    }
                                }
                            }
                        }

                        final Element nodeOptionsElement = getElement(results, nodeElement, "options");
                        if (nodeOptionsElement != null) {
                            List<Element> oElems = getElements(results, nodeOptionsElement, "option");
                            if (oElems != null) {
                                for (final Element oElement : oElems) {
                                    final String id = getAttribute(results, oElement, "id", true);
                                    if (id != null) {
                                        String value = oElement.getText();
                                        // The update option is stored as an UpdateOptions value.
                                        // Every other option is stored as its raw text, so a
                                        // reader of nodeOptions must know the type by key.
                                        if (id.equals(OPTION_UPDATE_ITEM)) {
                                            UpdateOptions updateOption = UpdateOptions.ALWAYS;
                                            // During initial load, existing items are never
                                            // overwritten, and the option text is ignored.
                                            if (initialLoad) {
                                                updateOption = UpdateOptions.NEVER_OVERWRITE;
                                            } else {
                                                // The switch has no default case, so unrecognized
                                                // text keeps ALWAYS.
                                                switch (value) {
                                                    case OPTION_UPDATE_VALUE_UNLESS_NULL_INPUT:
                                                        updateOption = UpdateOptions.UNLESS_ALL_INPUT_NULL;
                                                        break;
                                                    case OPTION_UPDATE_VALUE_NEVER_OVERWRITE:
                                                        updateOption = UpdateOptions.NEVER_OVERWRITE;
                                                        break;
                                                    case OPTION_UPDATE_VALUE_NEVER_WITH_EMPTY_DATA:
                                                        updateOption = UpdateOptions.NEVER_WITH_EMPTY_DATA;
                                                        break;
                                                }
                                            }
                                            node.nodeOptions.put(id, updateOption);
                                        } else {
                                            node.nodeOptions.put(id, value);
                                        }
                                    }
                                }
                            }
                        }
                    }
                }

                // Edges
                Element edgesElement = getElement(results, rootElement, "edges");
                // Edges and fields are read only when a nodes element was found, because this
                // block sits inside that check.
                if (edgesElement != null) {
                    List<Element> edges = getElements(results, edgesElement, "edge");
                    if (edges != null) {
                        for (Element edgeElement : edges) {
                            Edge edge = new Edge();
                            edge.initialLoad = initialLoad;
                            this.edges.add(edge);

                            // "String" means the label is a literal value, "Field" means it is a
                            // field path. Any other value adds an error, but the edge is still
                            // parsed as a field label.
                            String labelType = getAttribute(results, edgeElement, "labelType", true);
                            if ("String".equals(labelType)) {
                                edge.labelIsLiteral = true;
                            } else if (!"Field".equals(labelType)) {
                                results.addError("Invalid labelType setting: " + labelType);
                            }

                            edge.label = getAttribute(results, edgeElement, "label", false);
                            edge.id = getAttribute(results, edgeElement, "id", false);
                            // An empty id is treated the same as a missing one.
                            if ("".equals(edge.id)) {
                                edge.id = null;
                            }
                            // rootId is the base from which the source path is taken. It is the
                            // edge id if one is set, otherwise the label when the label is a
                            // field, and otherwise null, in which case the source path is used as
                            // given.
                            String rootId = edge.id;
                            // For a field label with an id, the label becomes relative to the id.
                            // For example, id "rel" and label "rel/type" give "./type". Without an
                            // id, the raw label is kept and also serves as the root.
                            if (!edge.labelIsLiteral) {
                                if (edge.id == null) {
                                    rootId = edge.label;
                                    edge.labelEncoded = edge.label;
                                } else {
                                    edge.label = getRelativeXPath(edge.id, edge.label);
                                    edge.labelEncoded = edge.label;
                                }
                            }
                            edge.idEncoded = edge.id;

                            edge.source = getAttribute(results, edgeElement, "source", true);
                            // With id "rel" and source "rel/person", sourceRelative is "./person".
                            // The target below is measured from the absolute source, not from this
                            // relative form.
                            edge.sourceRelative = getRelativeXPath(rootId, edge.source);

                            edge.target = getAttribute(results, edgeElement, "target", true);
                            edge.targetRelative = getRelativeXPath(edge.source, edge.target);

                            // Only a target two or more levels up triggers the swap. Source
                            // "a/b/c" with target "a" gives "../..", so they are swapped and
                            // targetRelative becomes "./b/c". Source "a/b" with target "a" gives
                            // "..", which is kept as it is.
                            if (edge.targetRelative.startsWith("../..")) {
                                // target lies above the source: swap them so the target is reached from the source
                                edge.source = getAttribute(results, edgeElement, "target", true);
                                edge.sourceRelative = getRelativeXPath(rootId, edge.source);
                                edge.target = getAttribute(results, edgeElement, "source", true);
                                edge.targetRelative = getRelativeXPath(edge.source, edge.target);
                                edge.sourceTargetReversed = true; // take note of the original orientation.
                            }

                            // The encoded forms are plain copies, made after any swap, so they
                            // reflect the final orientation.
                            edge.sourceEncoded = edge.sourceRelative;
                            edge.targetEncoded = edge.targetRelative;

                            final Element edgePropertiesElement = getElement(results, edgeElement, "properties");
                            if (edgePropertiesElement != null) {
                                final List<Element> edgePropertyElements =
                                        getElements(results, edgePropertiesElement, "property");
                                if (edgePropertyElements != null) {
                                    for (final Element edgePropertyElement : edgePropertyElements) {
                                        final String id = getAttribute(results, edgePropertyElement, "id", true);
                                        if (id != null) {
                                            edge.propertyNames.put(id, getAttribute(results, edgePropertyElement,
                                                    "name", false));
                                            // Edge property paths are relative to the final
                                            // target, after any swap. For example, target "a/b"
                                            // and property "a/b/since" give "./since".
                                            edge.propertyPaths.put(id, getRelativeXPath(edge.target, id));
                                        }
                                    }
                                }
                            }

                            final Element edgeOptionsElement = getElement(results, edgeElement, "options");
                            if (edgeOptionsElement != null) {
                                List<Element> oElems = getElements(results, edgeOptionsElement, "option");
                                if (oElems != null) {
                                    for (final Element oElement : oElems) {
                                        final String id = getAttribute(results, oElement, "id", true);
                                        if (id != null) {
                                            String value = oElement.getText();
                                            if (id.equals(OPTION_UPDATE_ITEM)) {
                                                UpdateOptions updateOption = UpdateOptions.ALWAYS;
                                                if (initialLoad) {
                                                    updateOption = UpdateOptions.NEVER_OVERWRITE;
                                                } else {
                                                    switch (value) {
                                                        case OPTION_UPDATE_VALUE_UNLESS_NULL_INPUT:
                                                            updateOption = UpdateOptions.UNLESS_ALL_INPUT_NULL;
                                                            break;
                                                        case OPTION_UPDATE_VALUE_NEVER_OVERWRITE:
                                                            updateOption = UpdateOptions.NEVER_OVERWRITE;
                                                            break;
                                                        case OPTION_UPDATE_VALUE_NEVER_WITH_EMPTY_DATA:
                                                            updateOption = UpdateOptions.NEVER_WITH_EMPTY_DATA;
                                                            break;
                                                    }
                                                }
                                                edge.edgeOptions.put(id, updateOption);
                                            } else {
                                                edge.edgeOptions.put(id, value);
                                            }
                                        }
                                    }
                                }
                            }

                            // Read conditions elements
                            Element edgeConditionsElement = getElement(results, edgeElement, "conditions");
                            if (edgeConditionsElement != null) {
                                // A conditions element without a script adds an error, and its
                                // condition entries are then skipped.
                                Element edgeScriptElement = getElement(results, edgeConditionsElement, "script");
                                if (edgeScriptElement == null) {
                                    results.addError("Settings is missing script element at " + edgeConditionsElement.getUniquePath());
                                } else {
                                    edge.conditionsScript = edgeScriptElement.getText();
                                    List<Element> conditionElements = getElements(results, edgeConditionsElement,
                                            "condition");
                                    if (conditionElements != null) {
                                        for (Element conditionElement : conditionElements) {
                                            String dataSource = getAttribute(results, conditionElement, "dataSource", true);
                                            // Only conditions whose data source is input get a
                                            // path, which is relative to the edge's final target.
                                            // Other conditions are read but not stored.
                                            if ("input".equals(dataSource)) {
                                                String id = getAttribute(results, conditionElement, "id", true);
                                                if (id != null) {
                                                    edge.conditionPaths.put(id, getRelativeXPath(edge.target, id));
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }

                // Fields
                Element fieldsElement = getElement(results, rootElement, "fields", false);
                // Top-level fields start with a null path, so their names carry no prefix.
                if (fieldsElement != null) {
                    addFields(fieldsElement, results, null);
                }
            }
        }
        return results;
    }

    /**
     * Walks one fields element. Nested schema fields call back into this method with the parent
     * name plus "/" as path, so only leaf fields of a simple type end up in the fields map.
     */
    private void addFields(Element fieldsElement, ValidationResults results, String path) {
        List<Element> fieldElements = getElements(results, fieldsElement, "field", false);
        if (fieldElements != null) {
            for (Element fieldElement : fieldElements) {
                String fieldName = getElement(results, fieldElement, "name", true).getText();
                // With path "address/" and name "city", the key becomes "address/city".
                fieldName = (path == null ? fieldName : path + fieldName);

                Element simpleFieldTypeElement = getElement(results, fieldElement, "simpleFieldType", false);
                Element listFieldTypeElement = getElement(results, fieldElement, "listFieldType", false);
                Element schemaFieldType = getElement(results, fieldElement, "schemaFieldType", false);
                // When a field declares more than one type element, simple wins over list, and
                // list wins over schema.
                if (simpleFieldTypeElement != null) {
                    fields.put(fieldName, new Field(fieldName, getFieldType(results, simpleFieldTypeElement)));
                } else if (listFieldTypeElement != null) {
                    addListElements(results, listFieldTypeElement, fieldName);
                } else if (schemaFieldType != null) {
                    Element childFieldsElement = getElement(results, schemaFieldType, "fields", true);
                    addFields(childFieldsElement, results, fieldName + "/");
                } else {
                    // A field with no known type element throws immediately instead of adding a
                    // validation error, which stops the whole parse.
                    throw new IllegalArgumentException("Unrecognized type for field: " + fieldName);
                }
            }
        }
    }

    /**
     * Handles a list field's element type. A list of simple values is stored under the list's own
     * path, and a list of schema records adds the record's fields under "path/".
     */
    private void addListElements(ValidationResults results, Element listFieldTypeElement, String path) {
        Element simpleFieldTypeElement = getElement(results, listFieldTypeElement, "simpleFieldType", false);
        Element schemaFieldType = getElement(results, listFieldTypeElement, "schemaFieldType", false);
        if (simpleFieldTypeElement != null) {
            fields.put(path, new Field(path, getFieldType(results, simpleFieldTypeElement)));
        } else if (schemaFieldType != null) {
            Element childFieldsElement = getElement(results, schemaFieldType, "fields", true);
            addFields(childFieldsElement, results, path + "/");
        } else {
            throw new IllegalArgumentException("Unrecognized type for list element: " + path);
        }
    }

    /**
     * Maps "integer" to "int" and passes every other type name through unchanged. For example,
     * "string" stays "string".
     */
    private String getFieldType(ValidationResults results, Element simpleFieldTypeElement) {
        String name = getElement(results, simpleFieldTypeElement, "name", true).getText();
        if ("integer".equals(name)) {
            return "int";
        }
        return name;
    }

    /**
     * Returns an expression for reaching the target path relative to the
     * source path.
     *
     * @param source the path the expression starts from, or null
     * @param target the path to be reached, or null
     * @return the expression for accessing the target from the source node.
     */
    static String getRelativeXPath(final String source, final String target) {

        StringBuilder result;
        // A null target gives an empty result, which the steps at the end turn into ".".
        if (target == null) {
            result = new StringBuilder();
        } else if (source == null) {
            result = new StringBuilder(target);
        } else {

            // Trivial cases were not matched. Normalize the paths for robust
            // string processing.
            String source2 = standardizePath(source);
            String target2 = standardizePath(target);

            // Paths that differ only in a leading "./" or "/" or a trailing slash are equal here.
            // For example, "a" and "/a/" give ".".
            if (source2.equals(target2)) {
                return ".";
            }

            int sourceLength = source2.length();
            int targetLength = target2.length();
            result = new StringBuilder(targetLength);

            // Determine the common ancestor by matching path fragments from the root position
            int offset;
            // Steps one segment at a time from the start of both normalized paths. Both always end
            // with "/", so a slash is found while offset is inside them. offset stops at the start
            // of the first segment that differs.
            int sourceSlash;
            for (offset = 0; offset < sourceLength && offset < targetLength; offset = sourceSlash + 1) {
                sourceSlash = source2.indexOf('/', offset);
                int targetSlash = target2.indexOf('/', offset);
                // The stop happens when the source has no further slash, when the slashes sit at
                // different positions (so the segment lengths differ), or when the prefix up to
                // the target's slash is not shared. For "./a/b/" against "./a/c/", offset stops at
                // 4, just before "b" and "c".
                if (sourceSlash == -1 || sourceSlash != targetSlash
                        || !source2.startsWith(target2.substring(0, targetSlash))) {
                    break;
                }
            }
            // "Up" traversal count
            int up = 0;
            // Each slash left in the source after the shared prefix is one level to climb. In the
            // example above, only the slash after "b" remains, so up is 1.
            for (int i = offset; i < sourceLength; i++) {
                if (source2.charAt(i) == '/') {
                    up++;
                }
            }

            for (int i = 0; i < up; i++) {
                result.append("../");
            }
            // The rest of the target follows the climbs. The example gives "../c/", which the next
            // steps trim to "../c".
            result.append(target2, offset, targetLength);
        }

        // Strip trailing slashes and make the expression explicitly relative
        while (result.length() > 0 && result.charAt(result.length() - 1) == '/') {
            result.deleteCharAt(result.length() - 1);
        }
        // An empty result, from a null target or a source directly below the target, means the
        // current node. For source "a/b" and target "a", the result is ".." after trimming.
        if (result.length() == 0) {
            result.append('.');
        }
        // A result that does not begin with "." or "/" is marked relative. For example, source "a"
        // and target "a/b" yield "b", which becomes "./b".
        char firstChar = result.charAt(0);
        if (firstChar != '.' && firstChar != '/') {
            result.insert(0, "./");
        }

        return result.toString();
    }

    /**
     * Ensures that the path has ./ prefix, and a slash at the end.
     *
     * @param input path for standardizing
     * @return the path suitable for being processed by getRelativeXPath()
     */
    private static String standardizePath(final String input) {
        // This method doesn't need to deal with a "null" string
        final StringBuilder result = new StringBuilder(input);
        // The trailing slash lets getRelativeXPath treat every segment as ending in "/". An empty
        // input becomes "/" here and ends up as "./".
        if (result.length() == 0 || result.charAt(result.length() - 1) != '/') {
            result.append('/');
        }
        // strip leading "./" and "/" prefixes
        boolean removed;
        // Leading "./" and "/" are removed repeatedly until neither is left. For example, "./a"
        // becomes "./a/", then "/a/", then "a/".
        do {
            removed = false;
            if (result.toString().startsWith("./")) {
                result.deleteCharAt(0);
                removed = true;
            }
            if (result.length() > 0 && result.charAt(0) == '/') {
                result.deleteCharAt(0);
                removed = true;
            }
        } while (removed);

        // Every result starts with exactly one "./". For example, "/a/b" becomes "./a/b/".
        result.insert(0, "./");
        return result.toString();
    }

    /**
     * Holds every indexed node property except the three reserved ones, keyed by property name.
     */
    Map<String, PropertyIndexType> getNodePropertyIndexes() {
        return nodePropertyIndexes;
    }

    PropertyIndexType getNodeIdIndexType() {
        return nodeIdIndexType;
    }

    PropertyIndexType getNodeTypeIndexType() {
        return nodeTypeIndexType;
    }

    PropertyIndexType getNodeLabelIndexType() {
        return nodeLabelIndexType;
    }

    /**
     * How an existing node or edge is updated. Each constant is chosen in parseXml from the
     * updateExistingItem text, or NEVER_OVERWRITE during initial load.
     */
    enum UpdateOptions {
        ALWAYS,
        UNLESS_ALL_INPUT_NULL,
        NEVER_WITH_EMPTY_DATA,
        NEVER_OVERWRITE
    }

    /**
     * A leaf field with its full path as name and its simple type name, where "integer" has
     * already been mapped to "int".
     */
    public static class Field {
        final String name;
        final String simpleType;

        public Field(String name, String simpleType) {
            this.name = name;
            this.simpleType = simpleType;
        }

        @Override
        public String toString() {
            // Gives for example "address/city:string".
            return name + ":" + simpleType;
        }
    }
}
