/*
 * Parses the XML settings of an entity-split stage: a graph name, two boolean options, one source
 * entity, and a list of target entities with their incoming and outgoing relationship edges.
 * parseXml fills the fields and records missing or duplicate parts in ValidationResults rather
 * than throwing for them; the getters then expose the parsed values. Relationship edges take the
 * source entity's type for the end that touches it, so the source entity must be read before any
 * target entity. Target entities are kept in document order, keyed by Node objects built from
 * their type and labelSource attributes.
 */
package com.g1.component.graph;

import com.g1.dcg.stage.Settings;
import com.g1.dcg.stage.ValidationResults;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.dom4j.Document;
import org.dom4j.Element;

public class SplitEntitySettings extends AbstractGraphSettings implements Settings {

   /**
    * Name of the graph.
    */
   private String graphName;

   /**
    * whether we will write nodes concurrently or not. takes value true, false (default is true)
    */
   private boolean concurrentWriteMode = true;

   /**
    * whether we will remove orphaned nodes or not. takes value true, false (default is false)
    */
   private boolean removeOrphanedNodes = false;

   /**
    * source node. can almost think about this as the node whose attributes we will split.
    */
   private Node node;

   /**
    * target entities and their relationships
    */
   private final Map<Node, EntityVsRelationships> targetEntityVsRelationship =
         new LinkedHashMap<>();

   /**
    * Incoming and outgoing relationships of a target entity.
    */
   static class EntityVsRelationships {
      /**
       * Incoming edges take their source type from the XML and have the split source entity's type
       * as their target; outgoing edges are the reverse.
       */
      final List<Edge> incoming = new ArrayList<>();
      final List<Edge> outgoing = new ArrayList<>();

      @Override
      public String toString() {
         // For example, two empty lists give "in[[]],out[[]]".
         return "in[" + this.incoming + "],out[" + this.outgoing + "]";
      }
   }

   public Node getSplitSourceEntity() {
      return this.node;
   }

   public String getGraphName() {
      return this.graphName;
   }

   public boolean isConcurrentWriteMode() {
      return this.concurrentWriteMode;
   }

   public boolean isRemoveOrphanedNodes() {
      return this.removeOrphanedNodes;
   }

   public Map<Node, EntityVsRelationships> getTargetEntityVsRelationship() {
      // Returns the map itself, so a caller that changes it changes these settings.
      return this.targetEntityVsRelationship;
   }

   @Override
   protected ValidationResults parseXml(final Document document) {
      final ValidationResults validationResults = new ValidationResults();
      final Element rootElement = document.getRootElement();
      // Only this block depends on the root element's name; the targetEntity section below is
      // parsed whatever the root is called.
      if (rootElement.getQName().getName().equals("SplitEntitySettings")) {

         // Get graph name
         final Element graphNode = getElement(validationResults, rootElement, "graph");
         if (graphNode != null) {
            this.graphName = getAttribute(validationResults, graphNode, "name", true);
         }

         // Check and read 'options' node
         final Element optionsNodes = getElement(validationResults, rootElement, "options", false);
         if (optionsNodes != null) {
            final List<Element> optionNodes = getElements(validationResults, optionsNodes, "option");
            if (optionNodes != null) {
               for (final Element optionElt : optionNodes) {
                  if (optionElt.attributeValue("id").equals("concurrentWriteMode")) {
                     // Boolean.parseBoolean gives true only for "true" in any letter case, so any
                     // other text, including empty text, sets the flag to false.
                     this.concurrentWriteMode = Boolean.parseBoolean(optionElt.getText());
                  }
                  else if (optionElt.attributeValue("id").equals("removeOrphanedNodes")) {
                     this.removeOrphanedNodes = Boolean.parseBoolean(optionElt.getText());
                  }
               }
            }
         }

         // Read the source entity node
         final Element sourceEntityNode =
               getElement(validationResults, rootElement, "sourceEntity", true);
         if (sourceEntityNode != null) {
            this.node = new Node();
            // The id is required and the type optional; parsing of relationship edges later reads
            // this type.
            this.node.id = getAttribute(validationResults, sourceEntityNode, "id", true);
            this.node.type =
                  getAttribute(validationResults, sourceEntityNode, "type", false);
         }

      }
      else {
         validationResults.addError("Stage is missing the required configuration settings");
      }

      // The targetEntity element is required, and its entities element holds one entity element
      // for each target.
      final Element rootNode = getElement(validationResults, rootElement, "targetEntity", true);
      if (rootNode != null) {
         final Element targetEntities = getElement(validationResults, rootNode, "entities");
         final List<Element> entityNodes = getElements(validationResults, targetEntities, "entity");
         if (entityNodes != null) {
            for (final Element entityNode : entityNodes) {
               final Node entity = new Node();
               entity.type = getAttribute(validationResults, entityNode, "type", true);
               // labelSource is optional and stored as the node id, so two entities of the same
               // type can be told apart by it.
               entity.id =
                     getAttribute(validationResults, entityNode, "labelSource", false);
               final EntityVsRelationships relMapping = new EntityVsRelationships();
               final Element incomingNodes = getElement(validationResults, entityNode,
                     "incomingRelationships", false);
               if (incomingNodes != null) {
                  populateRelationshipMapping(validationResults, incomingNodes,
                        relMapping.incoming, false);
               }

               final Element outgoingNodes = getElement(validationResults, entityNode,
                     "outgoingRelationships", false);
               if (outgoingNodes != null) {
                  populateRelationshipMapping(validationResults, outgoingNodes, relMapping.outgoing,
                        true);
               }

               // The first entity with a given key is kept, and a later equal one only adds an
               // error; equality is whatever Node defines.
               if (!this.targetEntityVsRelationship.containsKey(entity)) {
                  this.targetEntityVsRelationship.put(entity, relMapping);
               }
               else {
                  validationResults
                        .addError("Two node with same entity type and id is not allowed.");
               }
            }
         }
      }

      return validationResults;
   }

   /**
    * Read and update the relationship mapping info from given relationship type XML node
    */
   private void populateRelationshipMapping(final ValidationResults validationResults,
         final Element relConfig, final List<Edge> relationshipList, final boolean isOutgoing) {
      final Element rel = getElement(validationResults, relConfig, "relationships");
      final List<Element> relTypeNodes = getElements(validationResults, rel, "relationship");
      // Both the relationships element and its relationship children are read without the optional
      // flag used elsewhere for optional parts.
      for (final Element relationshipElt : relTypeNodes) {
         final Edge edge = new Edge();
         edge.label =
               getAttribute(validationResults, relationshipElt, "label", true);
         if (isOutgoing) {
            // An outgoing edge starts at the split source entity's type and ends at the configured
            // target type; an incoming edge starts at the configured source type and ends at the
            // split source entity's type.
            edge.sourceType = this.node.type;
            edge.targetType =
                  getAttribute(validationResults, relationshipElt, "target", true);
         }
         else {
            edge.sourceType =
                  getAttribute(validationResults, relationshipElt, "source", true);
            edge.targetType = this.node.type;
         }
         relationshipList.add(edge);
      }
   }

}
