/*
 * Holds the settings of the read-from-graph stage, parsed from an XML document whose root element
 * must be ReadFromGraphSettings. parseXml unmarshals the whole document into a model with JAXB and
 * reads the graph name from the graph element. getQueries later turns the model's queries into
 * StageQuery objects on its first call, using the named query provider and the graph name, so both
 * must be set before that call.
 */
package com.g1.component.graph;

import com.g1.dcg.graph.GraphException;
import com.g1.dcg.graph.query.NamedQueryProvider;
import com.g1.dcg.graph.query.QueryObjectReader;
import com.g1.dcg.graph.query.model.QueryModel;
import com.g1.dcg.graph.query.model.ReadFromGraphSettingsModel;
import com.g1.dcg.graph.util.ExceptionUtil;
import com.g1.dcg.stage.MaxRows;
import com.g1.dcg.stage.Settings;
import com.g1.dcg.stage.StageException;
import com.g1.dcg.stage.ValidationResults;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.xml.bind.JAXB;

import org.dom4j.Document;
import org.dom4j.Element;

public class ReadFromGraphSettings extends AbstractGraphSettings implements Settings, MaxRows {

   private static final String GRAPH = "graph";
   private static final String NAME = "name";

   private String graphName;
   private List<StageQuery> queries;
   /**
    * Set only through setMaxRows, never from the XML; ReadFromGraphStage treats zero or less as no
    * limit.
    */
   private int maxRows;
   private NamedQueryProvider namedQueryProvider;
   private ReadFromGraphSettingsModel model;

   public String getGraphName() {
      return this.graphName;
   }

   public void setNamedQueryProvider(final NamedQueryProvider namedQueryProvider) {
      this.namedQueryProvider = namedQueryProvider;
   }

   public Collection<StageQuery> getQueries() throws StageException {
      // The list is built once and cached. It stays null when parseXml produced no model, and is
      // empty when the model has no queries.
      if (this.queries == null && this.model != null) {
         final List<StageQuery> built = new ArrayList<>();
         if (this.model.queries != null) {
            for (final QueryModel model : this.model.queries) {
               try {
                  final StageQuery stageQuery = new StageQuery();
                  stageQuery.query =
                        QueryObjectReader.getQuery(this.namedQueryProvider, this.graphName, model,
                              false);
                  // The query's dynamic field mappings go into the StageQuery's property map,
                  // which the stages pass to StageUtil.writeQueryResults.
                  parseDynamicGraphFields(model.dynamicGraphFields, stageQuery.propertyMap);
                  built.add(stageQuery);
               }
               catch (final GraphException e) {
                  // A failure on any query aborts the build; the cache is assigned only after the
                  // loop, so the next call starts again from scratch.
                  throw new StageException(ExceptionUtil.getMessage(e), e);
               }
            }
         }
         this.queries = built;
      }
      return this.queries;
   }

   int getMaxRows() {
      return this.maxRows;
   }

   public void setMaxRows(final int maxRows) {
      this.maxRows = maxRows;
   }

   @Override
   protected ValidationResults parseXml(final Document document) {
      final ValidationResults validationResults = new ValidationResults();
      final Element rootElement = document.getRootElement();
      if (rootElement.getQName().getName().equals("ReadFromGraphSettings")) {
         final String xmlString = document.asXML();
         // The model is kept whether or not the graph element below is found.
         this.model = JAXB.unmarshal(new StringReader(xmlString), ReadFromGraphSettingsModel.class);

         final Element graphNode = getElement(validationResults, rootElement, GRAPH);
         if (graphNode == null) {
            validationResults.addError("Missing graph name");
         }
         else {
            // The name attribute is read as required, so a graph element without a name still adds
            // a validation problem.
            this.graphName = getAttribute(validationResults, graphNode, NAME, true);
         }
      }
      else {
         validationResults.addError("Stage is missing the required configuration settings");
      }
      return validationResults;
   }

}
