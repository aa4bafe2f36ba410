/*
 * Yields exactly one context for its object: a DataMapContext for a DataMap and a plain context
 * otherwise. The stored path is not used, so any remaining segments are not walked.
 */
package com.g1.dcg.graph.util.xpath;

import com.g1.dcg.stage.DataMap;

import java.util.Collections;
import java.util.Iterator;

class XPathObjectIterable extends AbstractXPathIterable {
    private final Object object;

    XPathObjectIterable(XPathContext parent, Object object, XPath path) {
        super(parent, path);
        this.object = object;
    }

    @Override
    public Iterator<XPathContext> iterator() {
        return object instanceof DataMap?
                Collections.<XPathContext>singleton(new XPathDataMapIterable.DataMapContext(parent, (DataMap)object)).iterator():
                Collections.singleton(new XPathContext(parent, object)).iterator();
    }
}
