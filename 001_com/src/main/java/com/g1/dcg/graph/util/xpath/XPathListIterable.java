/*
 * Flattens a List into one sequence of contexts: each non-null element gets its own iterable from
 * XPathFactory with the same path, and the iterator yields those results in list order. Elements
 * that are themselves lists are flattened again by the factory. Each element's iterable hangs
 * under a ListContext, which forwards path lookups to the list's parent.
 */
package com.g1.dcg.graph.util.xpath;

import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

class XPathListIterable extends AbstractXPathIterable {
    private final List list;

    XPathListIterable(XPathContext parent, List list, XPath path) {
        super(parent, path);
        this.list = list;
    }

    @Override
    public Iterator<XPathContext> iterator() {
        Iterator listIterator = list.iterator();
        // Flattens the iterables of all list elements into one iterator; null elements yield nothing.
        return new Iterator<XPathContext>() {
            // Field initializers run when iterator() is called, so the first element's iterable is
            // built then rather than on the first hasNext.
            private Iterable<XPathContext> currentIterable = nextIterable(listIterator.hasNext()? listIterator.next(): null);
            private Iterator<XPathContext> currentIterator = currentIterable == null?
                    Collections.emptyIterator():
                    currentIterable.iterator();

            private Iterable<XPathContext> nextIterable(Object next) {
                return next == null?
                        null:
                        XPathFactory.createIterable(new ListContext(parent, list), next, path);
            }

            @Override
            public boolean hasNext() {
                if (this.currentIterator.hasNext()) {
                    return true;
                }
                if (listIterator.hasNext()) {
                    currentIterable = nextIterable(listIterator.next());
                    currentIterator = currentIterable == null?
                            Collections.emptyIterator():
                            currentIterable.iterator();
                    // Calls itself once per element that yields nothing, until a result is found
                    // or the list ends; for [m1, null, m2] the null is skipped this way.
                    return this.hasNext();
                }
                return false;
            }

            @Override
            public XPathContext next() {
                if (!this.hasNext()) {
                    throw new NoSuchElementException();
                }
                return currentIterator.next();
            }
        };
    }

    // The list itself is transparent for path navigation; lookups go straight to the list's parent.
    private static class ListContext extends XPathContext {
        ListContext(XPathContext parent, List list) {
            super(parent, list);
        }

        @Override
        Iterable<XPathContext> createIterable(XPath path) {
            return parent.createIterable(path);
        }

        @Override
        Object getValue(XPath path) {
            // So from an element's context, "../x" reaches this context, which asks the list's
            // parent for "x"; the list level is skipped.
            return parent.getValue(path);
        }
    }

}
