/*
 * Replaces a TinkerPop GraphStep and evaluates collected property predicates (has containers) at
 * the source. Vertex lookups pass the predicates and ids to the TinkerGraph's lookupVertices,
 * while edges are fetched by id and filtered one at a time. Predicates arrive through
 * addHasContainer, which rewrites negated predicates via NeoUtils, splits AndP conjunctions and
 * folds a lower and an upper Compare bound on the same key into one two-value range predicate. The
 * iterator supplier set in the constructor reads the container list only when the traversal runs,
 * so containers added after construction still take effect.
 */
package com.g1.dcg.graph.tinkerpop.strategy;

import com.g1.dcg.graph.TinkerGraph;
import com.g1.dcg.graph.neo4j.NeoUtils;
import com.g1.dcg.graph.tinkerpop.CloseableIteratorImpl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.function.BiPredicate;

import org.apache.tinkerpop.gremlin.process.traversal.Compare;
import org.apache.tinkerpop.gremlin.process.traversal.P;
import org.apache.tinkerpop.gremlin.process.traversal.step.HasContainerHolder;
import org.apache.tinkerpop.gremlin.process.traversal.step.map.GraphStep;
import org.apache.tinkerpop.gremlin.process.traversal.step.util.HasContainer;
import org.apache.tinkerpop.gremlin.process.traversal.util.AndP;
import org.apache.tinkerpop.gremlin.structure.Edge;
import org.apache.tinkerpop.gremlin.structure.Element;
import org.apache.tinkerpop.gremlin.structure.Vertex;
import org.apache.tinkerpop.gremlin.structure.util.CloseableIterator;
import org.apache.tinkerpop.gremlin.structure.util.StringFactory;
import org.apache.tinkerpop.gremlin.util.iterator.IteratorUtils;

import util.DcgCompare;

class DcgGraphStep<S,E extends Element> extends GraphStep<S,E> implements HasContainerHolder {

    /** predicates for properties */
    private final List<HasContainer> hasContainers = new ArrayList<>();

    /**
     * Copies traversal, return class, start flag, ids and labels from the original step so this
     * one can take its place in the traversal.
     */
    DcgGraphStep(final GraphStep <S,E> originalGraphStep) {
        super(originalGraphStep.getTraversal(), originalGraphStep.getReturnClass(), originalGraphStep.isStartStep(), originalGraphStep.getIds());
        originalGraphStep.getLabels().forEach(this::addLabel);

        // Vertices are chosen when the return class is Vertex or a subtype, edges otherwise; the
        // cast is unchecked because the two helpers return different element types.
        this.setIteratorSupplier(() -> (Iterator<E>) (  Vertex.class.isAssignableFrom(this.returnClass) ? this.vertices() : this.edges() ));
    }

    private Iterator<? extends Edge> edges() {
        final TinkerGraph graph = (TinkerGraph) this.getTraversal().getGraph().get();
        CloseableIterator<Edge> edges = graph.edges(ids);
        // Edge predicates are applied here in memory, one edge at a time, after the edges are
        // fetched by id.
        Iterator<Edge> iterator = IteratorUtils.filter(edges, (edge -> HasContainer.testAll(edge, this.hasContainers)));
        // The filtered iterator is paired with the original closeable iterator, because
        // IteratorUtils.filter yields a plain Iterator with no close method.
        return new CloseableIteratorImpl<>(edges, iterator);
    }

    private CloseableIterator<? extends Vertex> vertices() {
        final TinkerGraph graph = (TinkerGraph) this.getTraversal().getGraph().get();
        // Both the predicates and the ids go to lookupVertices, so vertex filtering happens inside
        // the graph rather than in this step.
        return graph.lookupVertices(this.hasContainers, this.ids);
    }

    @Override
    public String toString()
    {
        if ( this.hasContainers.isEmpty() )
            return super.toString();

        // Ids appear in the string only when some were given, followed by the current predicates.
        return ( 0 == this.ids.length )
                ? StringFactory.stepString(this, this.returnClass.getSimpleName().toLowerCase(), this.hasContainers)
                : StringFactory.stepString(this, this.returnClass.getSimpleName().toLowerCase(), Arrays.toString(this.ids), this.hasContainers);
    }

    @Override
    public int hashCode() {
        // Containers are mixed in so steps that differ only in their predicates hash differently.
        return super.hashCode() ^ this.hasContainers.hashCode();
    }

    @Override
    public List<HasContainer> getHasContainers() {
        // Read-only view; new predicates must go through addHasContainer so negation rewriting and
        // range merging apply.
        return Collections.unmodifiableList(this.hasContainers);
    }

    public void addHasContainer(HasContainer hasContainer) {
        // a negated predicate is replaced by one with a plain negating biPredicate
        hasContainer = NeoUtils.replaceWithNotBiPredicate(hasContainer);

        this.mergeOrAddHasContainer(hasContainer);
    }

    // merges (gt, gte) + (lt, lte) predicates on the same key into a single range predicate
    private boolean mergeOrAddHasContainer(HasContainer hasContainer) {
        final String key = hasContainer.getKey();
        final P<?> predicate = hasContainer.getPredicate();

        // AndP is split, each of its predicates is merged recursively
        if ( predicate instanceof AndP) {
            AndP<?> andP = (AndP<?>)predicate;
            // parse recursively each
            for (P<?> p : andP.getPredicates())
                this.mergeOrAddHasContainer(new HasContainer(key, p));
            return true;
        }

        // for empty hasContainers we just add new one
        if ( this.hasContainers.isEmpty() ) {
            this.hasContainers.add(hasContainer);
            return false;
        }

        // can merge only <,<=,>,=>
        final BiPredicate<?, ?> biPredicate = predicate.getBiPredicate();
        if ( !(biPredicate instanceof Compare) ) {
            this.hasContainers.add(hasContainer);
            return false;
        }

        final Compare compare = (Compare) biPredicate;
        switch (compare) {
            case gte:
            case gt:
            case lte:
            case lt:
                // let's try to find existing hasContainer of the same key, and attempt to merge with it if possible
                for(HasContainer hc : new ArrayList<HasContainer>(this.hasContainers)) {
                    if (hc.getKey().equals(key)) {
                        final P p = hc.getPredicate();
                        final BiPredicate bp = p.getBiPredicate();
                        if (bp instanceof Compare) {
                            final Compare c = (Compare)bp;

                            // both predicates could be >, >=, <, <= and we need to distinguish lo and hi values
                            final Object loV, hiV;
                            final Compare loC, hiC;
                            // Lo and hi are chosen by value alone, not by direction; equal values
                            // are skipped. A pair such as lt(5) with gt(10) puts lt on the low
                            // side, matches no case below, and the loop moves on.
                            if (Compare.lt.test(predicate.getValue(),p.getValue())) {
                                loV = predicate.getValue();
                                hiV = p.getValue();
                                loC = compare;
                                hiC = c;
                            }
                            else if (Compare.gt.test(predicate.getValue(),p.getValue())) {
                                loV = p.getValue();
                                hiV = predicate.getValue();
                                loC = c;
                                hiC = compare;
                            }
                            else continue;

                            // Mapping: gt with lt gives inside, gt with lte gives gt_lte, gte with
                            // lte gives not_outside, gte with lt gives between.
                            if (loC == Compare.gt) {
                                if (hiC == Compare.lt)
                                    return this.replaceContainer(hc, DcgCompare.inside, loV, hiV);
                                else if (hiC == Compare.lte)
                                    return this.replaceContainer(hc, DcgCompare.gt_lte, loV, hiV);
                            }
                            else if (loC == Compare.gte) {
                                if (hiC == Compare.lte)
                                    return this.replaceContainer(hc, DcgCompare.not_outside, loV, hiV);
                                else if (hiC == Compare.lt)
                                    return this.replaceContainer(hc, DcgCompare.between, loV, hiV);
                            }
                        }

                    }
                }
        }

        // Reached by non-range Compare values such as eq and by range bounds that found no partner
        // to merge with.
        this.hasContainers.add(hasContainer);
        return false;
    }

    private boolean replaceContainer(HasContainer hasContainer, BiPredicate<?, ?> newBiPredicate, Object value1, Object value2) {

        // The two bounds are stored as an Object[] value; toString prints the bipredicate followed
        // by both bounds, e.g. inside(10, 20).
        P newP = new P(newBiPredicate, new Object[]{value1,value2}) {
            @Override
            public String toString() {
                Object v = this.getOriginalValue();
                return this.biPredicate.toString() + "(" + ((Object[])v)[0] + ", " + ((Object[])v)[1] + ")";
            }
        };
        // Removal then append means the merged container ends up last in the list.
        this.hasContainers.remove(hasContainer);
        this.hasContainers.add(new HasContainer(hasContainer.getKey(), newP));
        return true;
    }
}
