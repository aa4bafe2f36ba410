/*
 * Iterates over the results of looking up a path's first segment in a DataMap, then continues with
 * the rest of the path from whatever value is found. DataMapContext gives contexts the same
 * lookup, so results made from the map can resolve further paths, including ".." steps back to the
 * map.
 */
package com.g1.dcg.graph.util.xpath;

import com.g1.dcg.stage.DataMap;

import java.util.Iterator;

class XPathDataMapIterable extends AbstractXPathIterable {
    private final DataMap map;

    XPathDataMapIterable(XPathContext parent, DataMap data, XPath path) {
        super(parent, path);
        this.map = data;
    }

    @Override
    public Iterator<XPathContext> iterator() {
        Object item = this.map.get(this.path.getFirst());
        Iterable<XPathContext> iterable = XPathFactory.createIterable(new DataMapContext(parent, map), item, path.getChild());
        return iterable.iterator();
    }

    static class DataMapContext extends XPathContext {
        DataMapContext(XPathContext parent, DataMap map) {
            super(parent, map);
        }

        @Override
        Iterable<XPathContext> doCreateIterable(XPath path) {
            Object item = ((DataMap)value).get(path.getFirst());
            return XPathFactory.createIterable(this, item, path.getChild());
        }

        @Override
        Object doGetValue(XPath path) {
            Object item = ((DataMap)value).get(path.getFirst());
            // A missing key gives null, which becomes a plain context, so "a" on a map without "a"
            // returns null.
            XPathContext context = XPathFactory.newContext(this, item);
            return context.getValue(path.getChild());
        }
    }
}
