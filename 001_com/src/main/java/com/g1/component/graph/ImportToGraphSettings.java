/*
 * Reads the XML configuration for importing records into a graph as nodes and edges. parseXml
 * walks the root element in a fixed order: graph name, optional Options, nodes, edges, then ports.
 * It fills the fields below and collects problems into ValidationResults instead of stopping at
 * the first one. The getters then expose the parsed values to the import stage. Node and edge
 * property maps keep document order, and the two port field maps describe the input fields of
 * ports 0 and 1.
 */
package com.g1.component.graph;

import com.g1.dcg.graph.metadata.PropertyIndexType;
import com.g1.dcg.stage.Settings;
import com.g1.dcg.stage.ValidationResults;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.dom4j.Document;
import org.dom4j.Element;

public class ImportToGraphSettings extends AbstractGraphSettings implements Settings {

    /**
     * Element names looked up under Options; the text of each element holds the option value.
     */
    private static final String OPTION_CLEAR_MODEL = "ClearModel";
    private static final String OPTION_TRUST_ENTITIES_ARE_NEW = "TrustEntitiesAreNew";
    private static final String OPTION_TRUST_RELATIONSHIPS_ARE_NEW = "TrustRelationshipsAreNew";
    private static final String OPTION_UPDATE_ENTITIES = "UpdateExistingEntities";
    private static final String OPTION_UPDATE_RELATIONSHIPS = "UpdateExistingRelationships";
    private static final String OPTION_UPDATE_VALUE_ALWAYS = "ALWAYS";
    private static final String OPTION_UPDATE_VALUE_UNLESS_NULL_INPUT = "UNLESS_NULL_INPUT";
    private static final String OPTION_UPDATE_VALUE_NEVER_WITH_EMPTY_DATA = "NEVER_WITH_EMPTY_DATA";
    private static final String OPTION_UPDATE_VALUE_NEVER_OVERWRITE = "NEVER_OVERWRITE";

    private String graphName;
    private String nodeTypeField;
    private String nodeIdField;
    private String edgeLabelField;
    private String edgeIdField;
    private String edgeSourceTypeField;
    private String edgeSourceIdField;
    private String edgeTargetTypeField;
    private String edgeTargetIdField;
    /**
     * Maps each input field id to a graph property name, in the order the property elements
     * appear.
     */
    private final Map<String, String> nodePropertyNames = new LinkedHashMap<String, String>();
    private final Map<String, String> edgePropertyNames = new LinkedHashMap<String, String>();
    /**
     * Maps field names to declared types for input ports 0 and 1; a repeated field name keeps the
     * last entry.
     */
    private final Map<String, Field> port0Fields = new HashMap<String, Field>();
    private final Map<String, Field> port1Fields = new HashMap<String, Field>();
    /**
     * Maps node property names to index types; properties with the "_stp_" prefix are always
     * EXACT.
     */
    private final Map<String, PropertyIndexType> nodePropertyIndexes = new HashMap<String, PropertyIndexType>();

    /**
     * Defaults that apply when the Options element is absent; parseXml overwrites them when it
     * reads Options.
     */
    boolean clearModel = true;
    boolean trustEntitiesAreNew = false;
    boolean trustRelationshipsAreNew = false;
    UpdateProperties updateEntities = UpdateProperties.NEVER_OVERWRITE;
    UpdateProperties updateRelationships = UpdateProperties.NEVER_OVERWRITE;
    /**
     * The text of the UpdateExistingEntities and UpdateExistingRelationships options is trimmed
     * and upper-cased before it is matched against these names, so " always " reads as ALWAYS.
     */
    public static enum UpdateProperties { ALWAYS, UNLESS_NULL_INPUT, NEVER_WITH_EMPTY_DATA, NEVER_OVERWRITE };

    public String getGraphName() {
        return graphName;
    }

    public String getNodeTypeField() {
        return nodeTypeField;
    }

    /**
     * True when the nodes element gave no type field, either null or empty. The source and target
     * variants below apply the same test to their own type fields.
     */
    public boolean isNodeIdIsStpId() {
        return this.nodeTypeField == null || this.nodeTypeField.equals("");
    }

    public String getNodeIdField() {
        return nodeIdField;
    }

    public String getEdgeLabelField() {
        return edgeLabelField;
    }

    public String getEdgeIdField() {
        return edgeIdField;
    }

    public String getEdgeSourceTypeField() {
        return edgeSourceTypeField;
    }

    public boolean isSourceIdIsStpId() {
        return this.edgeSourceTypeField == null || this.edgeSourceTypeField.equals("");
    }

    public String getEdgeSourceIdField() {
        return edgeSourceIdField;
    }

    public String getEdgeTargetTypeField() {
        return edgeTargetTypeField;
    }

    public boolean isTargetIdIsStpId() {
        return this.edgeTargetTypeField == null || this.edgeTargetTypeField.equals("");
    }

    public String getEdgeTargetIdField() {
        return edgeTargetIdField;
    }

    /**
     * Returns the map held by this object, so callers that change it change these settings.
     */
    public Map<String, String> getNodePropertyNames() {
        return nodePropertyNames;
    }

    public Map<String, String> getEdgePropertyNames() {
        return edgePropertyNames;
    }

    public Map<String, Field> getPort0Fields() {
        return port0Fields;
    }

    public Map<String, Field> getPort1Fields() {
        return port1Fields;
    }

    @Override
    protected ValidationResults parseXml(Document document) {
        final ValidationResults validationResults = new ValidationResults();
        final Element rootElement = document.getRootElement();

        // Only the root name is checked here. On a mismatch nothing else is parsed, and the result
        // holds that one error.
        if (!rootElement.getQName().getName().equals("ImportToGraphSettings")) {
            validationResults.addError("Stage is missing the required configuration settings");
        } else {
            final Element graphElement = getElement(validationResults, rootElement, "graph");
            if (graphElement != null) {
                this.graphName = getAttribute(validationResults, graphElement, "name", true);
            }

            Element optionsElement = getElement(validationResults, rootElement, "Options", false);
            if (optionsElement != null) {
                // ClearModel is requested as required; when it is missing the default is kept.
                Element element = getElement(validationResults, optionsElement, OPTION_CLEAR_MODEL, true);
                String text = element == null ? null : element.getText();
                // Boolean.parseBoolean ignores case and gives false for any text other than
                // "true".
                clearModel = (text == null) ? clearModel : Boolean.parseBoolean(text);

                element = getElement(validationResults, optionsElement, OPTION_TRUST_ENTITIES_ARE_NEW, false);
                text = element == null ? null : element.getText();
                // An absent element gives null text, which parseBoolean turns into false, so these
                // two options default to false.
                trustEntitiesAreNew = Boolean.parseBoolean(text);

                element = getElement(validationResults, optionsElement, OPTION_TRUST_RELATIONSHIPS_ARE_NEW, false);
                text = element == null ? null : element.getText();
                trustRelationshipsAreNew = Boolean.parseBoolean(text);

                element = getElement(validationResults, optionsElement, OPTION_UPDATE_ENTITIES, false);
                text = element == null ? null : element.getText();

                // A missing element keeps the current value. Text that matches no UpdateProperties
                // name makes valueOf throw IllegalArgumentException out of parseXml.
                updateEntities = (text == null) ?
                        updateEntities :
                        UpdateProperties.valueOf(text.trim().toUpperCase());

                element = getElement(validationResults, optionsElement, OPTION_UPDATE_RELATIONSHIPS, false);
                text = element == null ? null : element.getText();
                updateRelationships = (text == null) ?
                        updateRelationships :
                        UpdateProperties.valueOf(text.trim().toUpperCase());
            }
            Element nodesElement = getElement(validationResults, rootElement, "nodes");
            if (nodesElement != null) {
                // The type attribute is optional; leaving it out makes isNodeIdIsStpId return
                // true.
                nodeTypeField = getAttribute(validationResults, nodesElement, "type", false);
                nodeIdField = getAttribute(validationResults, nodesElement, "id", true);

                Element indexesElement = getElement(validationResults, nodesElement, "indexes", false);

                if (indexesElement != null) {
                    List<Element> indexList = getElements(validationResults, indexesElement, "index");

                    if (indexList != null) {
                        for (Element indexElement : indexList) {
                            String property = getAttribute(validationResults, indexElement, "property",
                                    true);
                            // Properties whose names start with "_stp_" get EXACT without reading
                            // a type attribute. Any other property's type must name a
                            // PropertyIndexType constant exactly, because valueOf is
                            // case-sensitive, so "EXACT" works where "exact" does not.
                            PropertyIndexType propertyIndexType =
                                    property.startsWith("_stp_") ?
                                            PropertyIndexType.EXACT :
                                            PropertyIndexType.valueOf(
                                                    getAttribute(validationResults, indexElement, "type",
                                                            true));
                            // A property listed twice keeps the index type of its last entry.
                            nodePropertyIndexes.put(property, propertyIndexType);
                        }
                    }
                }
                parsePropertiesSettings(validationResults, nodesElement, nodePropertyNames);
            }
            Element edgesElement = getElement(validationResults, rootElement, "edges");
            if (edgesElement != null) {
                // label, sourceId and targetId are requested as required; id, sourceType and
                // targetType are optional. An absent source or target type makes isSourceIdIsStpId
                // or isTargetIdIsStpId return true.
                edgeLabelField = getAttribute(validationResults, edgesElement, "label", true);
                edgeIdField = getAttribute(validationResults, edgesElement, "id", false);
                edgeSourceTypeField = getAttribute(validationResults, edgesElement, "sourceType", false);
                edgeSourceIdField = getAttribute(validationResults, edgesElement, "sourceId", true);
                edgeTargetTypeField = getAttribute(validationResults, edgesElement, "targetType", false);
                edgeTargetIdField = getAttribute(validationResults, edgesElement, "targetId", true);
                parsePropertiesSettings(validationResults, edgesElement, edgePropertyNames);
            }
            {
                // The ports element is requested as required. It must hold exactly two port
                // entries in order: id "0" first, then id "1".
                Element portsElement = getElement(validationResults, rootElement, "ports", true);
                if (portsElement != null) {
                    List<Element> portList = getElements(validationResults, portsElement, "port");
                    if (portList != null) {
                        // Any other count, such as one or three ports, adds an error and fills
                        // neither port field map.
                        if (portList.size() != 2) {
                            validationResults.addError("Settings has incorrect port count: " + portList.size());
                        } else {
                            Element portElement = portList.get(0);
                            String portId = getAttribute(validationResults, portElement, "id", true);
                            // Position matters: if the first port has id "1", it is rejected even
                            // when the second has "0". Each port is checked on its own, so one bad
                            // id still lets the other port's fields be read.
                            if (!"0".equals(portId)) {
                                validationResults.addError("Settings for first port should be 0");
                            } else {
                                addFields(portElement, validationResults, port0Fields);
                            }
                            portElement = portList.get(1);
                            portId = getAttribute(validationResults, portElement, "id", true);
                            if (!"1".equals(portId)) {
                                validationResults.addError("Settings for second port should be 1");
                            } else {
                                addFields(portElement, validationResults, port1Fields);
                            }
                        }
                    }
                }
            }
        }

        return validationResults;
    }

    /**
     * Reads the properties element under nodes or edges into the given map as id to name. Entries
     * without an id are skipped, and a repeated id keeps the last name.
     */
    private void parsePropertiesSettings(ValidationResults validationResults, Element element,
                                         Map<String, String> propertyNames) {
        Element propertiesElement = getElement(validationResults, element, "properties");
        if (propertiesElement != null) {
            List<Element> propertyList = getElements(validationResults, propertiesElement, "property");
            if (propertyList != null) {
                for (Element propertyElement : propertyList) {
                    String id = getAttribute(validationResults, propertyElement, "id", true);
                    if (id != null) {
                        propertyNames.put(id, getAttribute(validationResults, propertyElement, "name", false));
                    }
                }
            }
        }
    }

    /**
     * Each field element must hold a name element and a simpleFieldType element. The field is
     * stored only when the type element is found, keyed by name, so a later duplicate replaces an
     * earlier one.
     */
    private void addFields(Element element, ValidationResults validationResults, Map<String, Field> fields) {
        Element fieldsElement = getElement(validationResults, element, "fields", true);
        List<Element> fieldList = getElements(validationResults, fieldsElement, "field", false);
        if (fieldList != null) {
            for (Element fieldElement : fieldList) {
                String fieldName = getElement(validationResults, fieldElement, "name", true).getText();
                Element simpleFieldTypeElement = getElement(validationResults, fieldElement, "simpleFieldType",
                        true);
                if (simpleFieldTypeElement != null) {
                    fields.put(fieldName, new Field(fieldName, getFieldType(validationResults,
                            simpleFieldTypeElement)));
                }
            }
        }
    }

    /**
     * Maps the type name "integer" to "int" and passes every other name through unchanged, so
     * "string" stays "string".
     */
    private String getFieldType(ValidationResults validationResults, Element simpleFieldTypeElement) {
        String name = getElement(validationResults, simpleFieldTypeElement, "name", true).getText();
        if ("integer".equals(name)) {
            return "int";
        }
        return name;
    }

    /**
     * One declared input port field; toString gives "name:type", for example "age:int".
     */
    public static class Field {
        public final String name;
        public final String simpleType;

        public Field(String name, String simpleType) {
            this.name = name;
            this.simpleType = simpleType;
        }

        @Override
        public String toString() {
            return name + ":" + simpleType;
        }
    }

    public Map<String, PropertyIndexType> getNodePropertyIndexes() {
        return nodePropertyIndexes;
    }

    /**
     * True unless a ClearModel element is present with text other than "true", in any letter case.
     */
    public boolean isClearModel() {
        return clearModel;
    }

    public boolean isTrustEntitiesAreNew() {
        return trustEntitiesAreNew;
    }

    public boolean isTrustRelationshipsAreNew() {
        return trustRelationshipsAreNew;
    }

    /**
     * NEVER_OVERWRITE unless an UpdateExistingEntities option names another value.
     */
    public UpdateProperties getUpdateEntities() {
        return updateEntities;
    }

    public UpdateProperties getUpdateRelationships() {
        return updateRelationships;
    }
}
