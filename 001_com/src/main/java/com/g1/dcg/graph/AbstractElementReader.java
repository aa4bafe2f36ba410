/*
 * Reads child elements and attributes of dom4j settings elements. A missing required item is not
 * thrown as an exception: an error naming the item and the parent's unique path is added to the
 * caller's ValidationResults, and the method still returns what it found, so reading can go on and
 * collect every problem in one pass. The overloads without a required flag treat the item as
 * required.
 */
package com.g1.dcg.graph;

import com.g1.cdq.util.StringUtil;
import com.g1.dcg.stage.ValidationResults;

import java.util.List;

import org.dom4j.Element;

/**
 * Helpers for reading settings elements and attributes, reporting missing ones to the validation results.
 */
public class AbstractElementReader
{

    protected List<Element> getElements(ValidationResults validationResults, Element element, String elementName)
    {
        return getElements(validationResults, element, elementName, true);
    }

    protected List<Element> getElements(ValidationResults validationResults, Element element, String elementName, boolean required)
    {
        // A null elementName selects every child element, whatever its name.
        List<Element> childElements = elementName == null? element.elements() : element.elements(elementName);
        // Null and empty both count as missing, and the list is returned even after the error is
        // recorded.
        if (required && (childElements == null || childElements.isEmpty())) {
            validationResults.addError("Settings is missing "+elementName+" elements at "+element.getUniquePath());
        }
        return childElements;
    }

    protected Element getElement(ValidationResults validationResults, Element element, String elementName)
    {
        return getElement(validationResults, element, elementName, true);
    }

    protected Element getElement(ValidationResults validationResults, Element element, String elementName, boolean required)
    {
        Element childElement = element.element(elementName);
        if (required && childElement == null) {
            validationResults.addError("Settings is missing "+elementName+" element at "+element.getUniquePath());
        }
        return childElement;
    }

    protected String getAttribute(ValidationResults validationResults, Element element, String attribute, boolean requireNonBlank) {

        String value = element.attributeValue(attribute);
        // A required blank value yields null rather than the blank text, so callers see null for
        // both an absent and a blank attribute.
        if (requireNonBlank && StringUtil.isBlank(value)) {
            validationResults.addError("Settings is missing "+attribute+" attribute at "+element.getUniquePath());
            return null;
        }
        // When requireNonBlank is not set, the value is passed through unchanged, even if blank.
        return value;
    }

}
