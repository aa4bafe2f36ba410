/*
 * Provider optimization strategy that, outside graph-computer execution, swaps each GraphStep in
 * the traversal's step list for a DcgGraphStep and folds the filter steps that directly follow it
 * into that step. It walks forward over a run of HasStep, NoOpBarrierStep, MatchStep and
 * TraversalFilterStep. HasStep containers and property-existence filters move into the
 * DcgGraphStep and their steps are removed, while has steps at the start of match children are
 * pulled out of those children. Each has container first goes through
 * GraphStep.processHasContainerIds and is added as a predicate only if it was not taken as ids.
 */
package com.g1.dcg.graph.tinkerpop.strategy;

import java.util.List;
import java.util.Optional;

import org.apache.tinkerpop.gremlin.process.traversal.P;
import org.apache.tinkerpop.gremlin.process.traversal.Step;
import org.apache.tinkerpop.gremlin.process.traversal.Traversal;
import org.apache.tinkerpop.gremlin.process.traversal.TraversalStrategy;
import org.apache.tinkerpop.gremlin.process.traversal.dsl.graph.DefaultGraphTraversal;
import org.apache.tinkerpop.gremlin.process.traversal.step.HasContainerHolder;
import org.apache.tinkerpop.gremlin.process.traversal.step.filter.HasStep;
import org.apache.tinkerpop.gremlin.process.traversal.step.filter.TraversalFilterStep;
import org.apache.tinkerpop.gremlin.process.traversal.step.map.GraphStep;
import org.apache.tinkerpop.gremlin.process.traversal.step.map.MatchStep;
import org.apache.tinkerpop.gremlin.process.traversal.step.map.NoOpBarrierStep;
import org.apache.tinkerpop.gremlin.process.traversal.step.map.PropertiesStep;
import org.apache.tinkerpop.gremlin.process.traversal.step.util.HasContainer;
import org.apache.tinkerpop.gremlin.process.traversal.strategy.AbstractTraversalStrategy;
import org.apache.tinkerpop.gremlin.process.traversal.util.TraversalHelper;

import util.DcgCompare;

public class DcgGraphStepStrategy
        extends AbstractTraversalStrategy<TraversalStrategy.ProviderOptimizationStrategy>
        implements  TraversalStrategy.ProviderOptimizationStrategy {

    /**
     * Single shared instance; the private constructor leaves instance() as the only way to obtain
     * it.
     */
    private static final DcgGraphStepStrategy INSTANCE = new DcgGraphStepStrategy();

    private DcgGraphStepStrategy() {}

    @Override
    public void apply(final Traversal.Admin<?, ?> traversal) {

        // On a graph computer the traversal is left unchanged.
        if (TraversalHelper.onGraphComputer(traversal))
            return;

        for (final GraphStep originalGraphStep : TraversalHelper.getStepsOfClass(GraphStep.class, traversal)) {
            // replace with DcgGraphStep
            final DcgGraphStep<?,?> dcgGraphStep = new DcgGraphStep<>(originalGraphStep);
            // Replacement happens first so the walk below starts from the new step's successor.
            TraversalHelper.replaceStep(originalGraphStep, dcgGraphStep, traversal);

            // look for root label, has steps, predicates
            Step<?, ?> currentStep = dcgGraphStep.getNextStep();

            // Label of the element the folded filters apply to: null until set, "" after an
            // unlabeled has step, or a has step's single label or a match start's select key.
            String rootLabel = null;

            // The walk stops at the first step of any other kind; a NoOpBarrierStep is passed over
            // and kept.
            while (
                         currentStep instanceof HasStep /* simple HasStep */
                    ||   currentStep instanceof NoOpBarrierStep
                    ||   currentStep instanceof MatchStep /* has steps inside are merged */
                    ||   currentStep instanceof TraversalFilterStep /* property existence filters */
                   ) {

                boolean removeStep = false;

                // could have child labeled key => hasContainers
                if (currentStep instanceof MatchStep) {

                    MatchStep matchStep = (MatchStep)currentStep;

                    // A child whose match start selects a different key, or none once a label is
                    // known, stops this and all later children. Example: after an unlabeled has
                    // step rootLabel is "", so a child selecting "a" ends the loop.
                    for(Object child : matchStep.getGlobalChildren()) {
                        boolean skip = false;
                        if (child instanceof DefaultGraphTraversal) {

                            List<MatchStep.MatchStartStep> mssList = (List) TraversalHelper.getStepsOfClass(MatchStep.MatchStartStep.class, (Traversal.Admin) child);
                            for(MatchStep.MatchStartStep mss : mssList) {
                                Optional<String> selectKey = mss.getSelectKey();
                                if ( rootLabel == null && selectKey.isPresent() )
                                    rootLabel = selectKey.get();
                                else if ( rootLabel != null && (!selectKey.isPresent() || !rootLabel.equals(selectKey.get())) )
                                    skip = true;
                            }
                            if ( skip ) break;


                            List<HasStep<?>> hasList = (List) TraversalHelper.getStepsOfClass(HasStep.class, (Traversal.Admin) child);
                            for(HasStep<?> hs : hasList) {
                                // Only has steps right after the match start filter the root
                                // element; a has step after any other step stays in the child.
                                if (!(hs.getPreviousStep() instanceof MatchStep.MatchStartStep))
                                    break;
                                for(HasContainer hasContainer : hs.getHasContainers()) {
                                    // processHasContainerIds returns true when it absorbed the
                                    // container as step ids; anything else becomes a predicate.
                                    if (!GraphStep.processHasContainerIds(dcgGraphStep, hasContainer)) {
                                        dcgGraphStep.addHasContainer(hasContainer);
                                    }
                                }
                                ((DefaultGraphTraversal) child).removeStep(hs);
                            }
                        }
                    }
                }
                else
                // a HasStep is merged into the hasContainers list
                if (currentStep instanceof HasStep) {

                    // With two or more labels rootLabel keeps its previous value.
                    if (currentStep.getLabels().size() == 0)
                        rootLabel = "";
                    else if (currentStep.getLabels().size() == 1)
                        rootLabel = (String) currentStep.getLabels().iterator().next();

                    for(final HasContainer hasContainer : ((HasContainerHolder) currentStep).getHasContainers()) {

                        // checks whether this has contains id
                        if (!GraphStep.processHasContainerIds(dcgGraphStep, hasContainer))
                            dcgGraphStep.addHasContainer(hasContainer);
                    }
                    // The has step's predicates now live in the DcgGraphStep, so the step itself
                    // is dropped.
                    removeStep = true;
                }
                // a filter that reads properties of the element itself becomes existence predicates on their keys
                else if (currentStep instanceof TraversalFilterStep) {
                    // The filter is removed only if every local child starts with a properties step;
                    // a child that first moves to other elements keeps it.
                    removeStep = true;
                    for(Object child : ((TraversalFilterStep) currentStep).getLocalChildren()) {
                        boolean isPropertiesStep = false;
                        if (child instanceof Traversal) {
                            Traversal.Admin propertyStepsTraversal = (Traversal.Admin)child;
                            List<Step> steps = propertyStepsTraversal.getSteps();
                            for(Step st : steps)
                                if (st instanceof PropertiesStep && st == propertyStepsTraversal.getStartStep()) {
                                    PropertiesStep propertiesStep = (PropertiesStep)st;
                                    String[] propertyKeys = propertiesStep.getPropertyKeys();
                                    isPropertiesStep = true;
                                    for(String key : propertyKeys) {
                                        // Each key becomes an existence predicate with a fixed
                                        // placeholder value; these are added even if another child
                                        // later keeps the filter step in place.
                                        dcgGraphStep.addHasContainer(new HasContainer(key, new P(DcgCompare.exists, "IGNORED")));
                                    }
                                }
                        }
                        // All children must qualify for removal; a filter with no local children
                        // stays marked for removal.
                        removeStep = removeStep && isPropertiesStep;
                    }
                }

                if (removeStep) {
                    final Step<?,?> previousStep = currentStep;
                    // The successor is read before removal so the walk continues from the step
                    // that followed the removed one.
                    currentStep = currentStep.getNextStep();
                    // The removed step's labels move to its predecessor so later references to
                    // those labels still resolve.
                    TraversalHelper.copyLabels(previousStep, previousStep.getPreviousStep(), false);
                    traversal.removeStep(previousStep);
                }
                else {
                    currentStep = currentStep.getNextStep();
                }
            }
        }
    }

    public static DcgGraphStepStrategy instance() {
        return INSTANCE;
    }

}
