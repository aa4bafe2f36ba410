/*
 * Chooses the context or iterable type for a value, with checks run in order. A List is always
 * flattened element by element, even for an empty path. An empty path yields the value itself. A
 * DataMap with path left is walked. Any other value yields itself alone, without walking the rest
 * of the path.
 */
package com.g1.dcg.graph.util.xpath;

import com.g1.dcg.stage.DataMap;

import java.util.List;

public class XPathFactory {

    public static XPathContext newContext(Object object) {
        return newContext(XPathContext.ROOT, object);
    }

    static XPathContext newContext(XPathContext parent, Object object) {
        if (object instanceof DataMap) {
            return new XPathDataMapIterable.DataMapContext(parent, (DataMap) object);
        }
        return new XPathContext(parent, object);
    }

    static Iterable<XPathContext> createIterable(Object object, String path) {
        return createIterable(XPathContext.ROOT, object, new XPath(path));
    }

    static Iterable<XPathContext> createIterable(XPathContext parent, Object object, XPath path) {
        if (object instanceof List) {
            return new XPathListIterable(parent, (List) object, path);
        }
        if (path.isEmpty()) {
            return new XPathObjectIterable(parent, object, path);
        }
        if (object instanceof DataMap) {
            return new XPathDataMapIterable(parent, (DataMap) object, path);
        }
        return new XPathObjectIterable(parent, object, path);
    }
}
