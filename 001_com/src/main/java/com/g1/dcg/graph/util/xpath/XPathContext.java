/*
 * Node in a chain of contexts, each holding a value and a link to the context it was reached from.
 * createIterable and getValue consume leading ".." segments by moving to the parent. Any other
 * path goes to doCreateIterable or doGetValue, which this class answers with
 * UnsupportedOperationException. A plain context therefore serves only ".." and, for getValue, the
 * empty path.
 */
package com.g1.dcg.graph.util.xpath;

public class XPathContext {
    static final XPathContext ROOT = new XPathContext(null, null) {
        @Override
        public String toString() {
            return "ROOT";
        }
    };

    XPathContext parent;
    Object value;

    XPathContext(XPathContext parent, Object value) {
        this.parent = parent;
        this.value = value;
    }

    public Object getValue() {
        return value;
    }

    public final Iterable<XPathContext> createIterable(String path) {
        return this.createIterable(new XPath(path));
    }

    Iterable<XPathContext> createIterable(XPath path) {
        // For "../x" the parent is asked for "x"; ROOT has no parent.
        return XPath.PARENT_LEVEL.equals(path.getFirst())?
                this.parent.createIterable(path.getChild()):
                this.doCreateIterable(path);
    }

    Iterable<XPathContext> doCreateIterable(XPath path) {
        throw new UnsupportedOperationException();
    }

    public Object getValue(String path) {
        return this.getValue(new XPath(path));
    }

    Object getValue(XPath path) {
        if (XPath.PARENT_LEVEL.equals(path.getFirst())) {
            return parent.getValue(path.getChild());
        }
        if (path.isEmpty()) {
            return getValue();
        }
        return doGetValue(path);
    }

    Object doGetValue(XPath path) {
        throw new UnsupportedOperationException();
    }
}
