package com.g1.component.graph;

import com.g1.dcg.graph.AbstractElementReader;
import com.g1.dcg.graph.query.model.DynamicGraphField;
import com.g1.dcg.graph.query.model.DynamicGraphFields;
import com.g1.dcg.graph.query.model.DynamicGraphProperty;
import com.g1.dcg.stage.Settings;
import com.g1.dcg.stage.ValidationResults;

import java.util.List;
import java.util.Map;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;

/**
 * Base class for graph stage settings objects.
 */
public abstract class AbstractGraphSettings extends AbstractElementReader implements Settings {

	static final String OPTION_REMOVE_ORPHANED_NODES = "removeOrphanedNodes";
	static final String OPTION_CONCURRENT_WRITE_MODE = "concurrentWriteMode";

	/**
	 * Parses the settings XML and delegates to parseXml. A parse failure is never thrown; it comes
	 * back as a single validation error holding the exception text.
	 */
	public ValidationResults initialize(final String settings_) {
		try {
			final Document document = DocumentHelper.parseText(settings_);
			return parseXml(document);
		} catch (final DocumentException e) {
			final ValidationResults validationResults = new ValidationResults();
			validationResults.addError(e.toString());
			return validationResults;
		}
	}

	/**
	 * Parses the stage xml configuration and returns validation results.
	 * 
	 * @param document_
	 *            The input stage configuration
	 * @return
	 *            The stage configuration validation results
	 */
	protected abstract ValidationResults parseXml(Document document_);

	/**
	 * For each exposed field in the specified dynamic graph fields container,
	 * adds an entry to the specified property map of 
	 * property Name->field Name.
	 * 
	 * @param dynamicGraphFields_
	 * 		Model from query_config file. May be null.
	 * @param nodeProperties_
	 * 		Map of property name to field name, may not be null.
	 */
	void parseDynamicGraphFields(final DynamicGraphFields dynamicGraphFields_, final Map<String, String> nodeProperties_) {
		// A null container, field list or property list adds nothing. Unexposed properties are
		// skipped, and a repeated property name keeps the last field name seen.
		if (dynamicGraphFields_ != null) {
			final List<DynamicGraphField> dynamicGraphFieldList = dynamicGraphFields_.dynamicGraphField;
			if (dynamicGraphFieldList != null) {
				for (final DynamicGraphField dynamicGraphField : dynamicGraphFieldList) {
					final List<DynamicGraphProperty> dynamicGraphPropertyList = dynamicGraphField.dynamicGraphProperty;
					if (dynamicGraphPropertyList != null) {
						for (final DynamicGraphProperty dynamicGraphProperty : dynamicGraphPropertyList) {
							if (dynamicGraphProperty.exposed) {
								final String propertyName = dynamicGraphProperty.name;
								final String fieldName = dynamicGraphProperty.fieldName;
								nodeProperties_.put(propertyName, fieldName);
							}
						}
					}
				}
			}
		}
	}
}
