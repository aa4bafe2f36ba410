/*
 * Reads relationship analysis settings from a dom4j document. It checks the root element name,
 * turns the whole document back into XML and unmarshals it with JAXB, keeps the graph name, and
 * builds one query for each query model through QueryObjectReader with relationship expansion on.
 * Problems are collected as validation errors and not thrown. Named queries get the provider that
 * was set when parseXml runs.
 */
package com.g1.dcg.graph.query;

import com.g1.component.graph.AbstractGraphSettings;
import com.g1.dcg.graph.query.model.QueryModel;
import com.g1.dcg.graph.query.model.RelationshipAnalysisSettingsModel;
import com.g1.dcg.graph.util.ExceptionUtil;
import com.g1.dcg.stage.Settings;
import com.g1.dcg.stage.ValidationResults;

import java.io.StringReader;
import java.util.List;

import javax.xml.bind.JAXB;

import org.dom4j.Document;
import org.dom4j.Element;

/**
 * 
 * Relationship analysis settings, read and validated from the stage XML
 *
 */

public class RelationshipAnalysisSettings extends AbstractGraphSettings implements Settings {

	/**
	 * Named Query Provider
	 */
	private NamedQueryProvider namedQueryProvider;

	/**
	 * Graph Name
	 */
	private String graphName;

	/**
	 * Relationship Analysis Query
	 */
	private RelationshipAnalysisQuery query;

	public void setNamedQueryProvider(NamedQueryProvider namedQueryProvider) {
		this.namedQueryProvider = namedQueryProvider;
	}

	public RelationshipAnalysisQuery getQuery(){
		return query;
	}

	@Override
	protected ValidationResults parseXml(Document document) {

		ValidationResults validationResults = new ValidationResults();
		Element rootElement = document.getRootElement();

		// If the root name is wrong, one error is added, nothing is parsed and query keeps its
		// earlier value.
		if (!rootElement.getQName().getName().equals("RelationshipAnalysisSettings")) {
			validationResults.addError("Stage is missing the required configuration settings");
		} else {
			String asXML = document.asXML();
			StringReader reader = new StringReader(asXML);
			RelationshipAnalysisSettingsModel model = JAXB.unmarshal(reader, RelationshipAnalysisSettingsModel.class);

			//parse the graph name
			if(model.graph != null){
				this.graphName = model.graph.name;
			}
			else{
				// Queries are still built, using whatever graphName already holds.
				validationResults.addError("Missing graph name");
			}      	  

			List<QueryModel> queryList = model.queries;
			if(queryList != null){
				for(QueryModel queryModel : queryList) {
					// Each model replaces query, so only the last one is kept. If that last model
					// fails, its wrapper holds a null query.
					query = new RelationshipAnalysisQuery();
					try { 
						query.query = QueryObjectReader.getQuery(namedQueryProvider, graphName, queryModel, true);
					} catch (RuntimeException e) { 
						// An exception, such as an unsupported model type, becomes an error and
						// the loop goes on.
						validationResults.addError(ExceptionUtil.getMessage(e)); 
					} 
				}
			}

		}
		return validationResults;
	}
}
