/*
 * Base for the XPath iterables: holds the context that results hang under and the path left to
 * walk.
 */
package com.g1.dcg.graph.util.xpath;

abstract class AbstractXPathIterable implements Iterable<XPathContext> {
    final XPathContext parent;
    final XPath path;

    AbstractXPathIterable(XPathContext parent, XPath path) {
        this.parent = parent;
        this.path = path;
    }

}
