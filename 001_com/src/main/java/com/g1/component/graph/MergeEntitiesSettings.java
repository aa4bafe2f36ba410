/*
 * Reads the XML configuration for merging graph entities into a target entity type. parseXml
 * checks the root name, then reads the graph name, the optional concurrentWriteMode option, the
 * source entity and the target entity's type, adding any problems to ValidationResults. The source
 * takes one of two forms. With a groupBy attribute, it records a single id and type and turns on
 * group-by mode. Without one, it collects an explicit list of entity nodes.
 */
package com.g1.component.graph;

import com.g1.dcg.stage.Settings;
import com.g1.dcg.stage.ValidationResults;

import java.util.List;

import org.dom4j.Document;
import org.dom4j.Element;

public class MergeEntitiesSettings extends AbstractGraphSettings implements Settings {
    private String graphName;
    private boolean mergeUsingGroupBy;
    /**
     * Defaults to true and changes only through an option element whose id is
     * "concurrentWriteMode".
     */
    private boolean concurrentWriteMode = true;

    /**
     * Only the type is set; the other Node fields stay at their defaults.
     */
    private Node targetEntity;
    private MergeSourceEntity mergeSourceEntity;

    public MergeSourceEntity getMergeSourceEntity() {
        return mergeSourceEntity;
    }

    public String getGraphName() {
        return graphName;
    }

    public boolean isConcurrentWriteMode() {
        return concurrentWriteMode;
    }

    public Node getTargetEntity() {
        return targetEntity;
    }

    @Override
    protected ValidationResults parseXml(Document document) {
        final ValidationResults validationResults = new ValidationResults();
        final Element rootElement = document.getRootElement();

        if (!rootElement.getQName().getName().equals("MergeEntitiesSettings")) {
            validationResults.addError("Stage is missing the required configuration settings");
        } else {
            final Element graphElement = getElement(validationResults, rootElement, "graph");
            if (graphElement != null) {
                this.graphName = getAttribute(validationResults, graphElement, "name", true);
            }

            Element optionsElement = getElement(validationResults, rootElement, "options", false);
            if (optionsElement != null) {
                List<Element> optionList = getElements(validationResults, optionsElement, "option");
                if (optionList != null) {
                    for (Element option : optionList) {
                        // Options with other ids are ignored; if concurrentWriteMode appears more
                        // than once, the last one wins.
                        if (option.attributeValue("id").equals("concurrentWriteMode")) {
                            concurrentWriteMode = Boolean.parseBoolean(option.getText());
                        }
                    }
                }
            }

            Element sourceEntityElement = getElement(validationResults, rootElement, "sourceEntity", true);
            if (sourceEntityElement != null) {
                mergeSourceEntity = new MergeSourceEntity();
                mergeSourceEntity.groupByProperty = getAttribute(validationResults, sourceEntityElement, "groupBy",
                        false);
                // Without groupBy, each entity element becomes a Node added to a set. Two entries
                // with the same type and id collapse into one, because Node equality compares
                // "type:id".
                if (mergeSourceEntity.groupByProperty == null) {
                    Element entitiesElement = getElement(validationResults, sourceEntityElement, "entities",
                            false);
                    if (entitiesElement != null) {
                        List<Element> entityList = getElements(validationResults, entitiesElement, "entity");
                        for (Element entityElement : entityList) {
                            Node node = new Node();
                            node.id = getAttribute(validationResults, entityElement, "id", true);
                            node.type = getAttribute(validationResults, entityElement, "type", false);
                            String typeAsFieldValue = getAttribute(validationResults, entityElement,
                                    "typeAsFieldValue", false);
                            // An absent typeAsFieldValue attribute means true. When the attribute
                            // is present, anything other than "true" means false.
                            node.typeAsFieldValue = typeAsFieldValue == null ?
                                    true :
                                    Boolean.parseBoolean(typeAsFieldValue);
                            // isMaster is false unless the attribute reads "true", ignoring case.
                            node.isMaster = Boolean.parseBoolean(getAttribute(validationResults, entityElement,
                                    "isMaster", false));
                            mergeSourceEntity.entities.add(node);
                        }
                    }
                } else {
                    // Group-by mode stores the id, type and typeAsFieldValue on the source entity
                    // itself and leaves its entity set empty.
                    mergeUsingGroupBy = true;
                    mergeSourceEntity.sourceEntityId = getAttribute(validationResults, sourceEntityElement, "id",
                            true);
                    mergeSourceEntity.sourceEntityType = getAttribute(validationResults, sourceEntityElement,
                            "type", false);
                    String typeAsFieldValue = getAttribute(validationResults, sourceEntityElement,
                            "typeAsFieldValue", false);
                    mergeSourceEntity.typeAsFieldValue = typeAsFieldValue == null ?
                            true :
                            Boolean.parseBoolean(typeAsFieldValue);
                }
            }
            // The target element is requested as required, and only its type attribute is read.
            Element targetEntityElement = getElement(validationResults, rootElement, "targetEntity", true);
            if (targetEntityElement != null) {
                String targetEntityType = getAttribute(validationResults, targetEntityElement, "type", true);
                targetEntity = new Node();
                targetEntity.type = targetEntityType;
            }
        }

        return validationResults;
    }

    /**
     * True only when the sourceEntity element carried a groupBy attribute.
     */
    public boolean isMergeUsingGroupBy() {
        return mergeUsingGroupBy;
    }
}
