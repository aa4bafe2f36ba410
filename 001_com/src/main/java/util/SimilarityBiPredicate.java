/*
 * Tests two values for a fuzzy match by similarity, comparing their String.valueOf text through
 * QueryOperations.fuzzy.
 */
package util;

import java.util.function.BiPredicate;

public class SimilarityBiPredicate<V> implements BiPredicate<V, V>
{
    private final float similarity;

    /**
     * These are null when the one-argument constructor is used, which is why they are Integer
     * rather than int.
     */
    private final Integer maxExpansions;
    private final Integer maxDocs;
    private final Integer maxComparisons;


    SimilarityBiPredicate(float similarity)
    {
        this.similarity = similarity;
        this.maxExpansions = null;
        this.maxDocs = null;
        this.maxComparisons = null;
    }

    SimilarityBiPredicate(float similarity, int maxExpansions, int maxDocs, int maxComparisons)
    {
        this.similarity = similarity;
        this.maxExpansions = maxExpansions;
        this.maxDocs = maxDocs;
        this.maxComparisons = maxComparisons;
    }

    @Override
    public boolean test(V first, V second)
    {
        return QueryOperations.fuzzy(String.valueOf(first), String.valueOf(second), this.similarity);
    }

    public float getSimilarity()
    {
        return this.similarity;
    }

    public Integer getMaxExpansions()
    {
        return this.maxExpansions;
    }

    public Integer getMaxDocs()
    {
        return this.maxDocs;
    }

    public Integer getMaxComparisons()
    {
        return this.maxComparisons;
    }

    @Override
    public String toString()
    {
        // Shares the Fuzzy~ prefix with EditDistanceBiPredicate; the float prints with a decimal
        // point, e.g. Fuzzy~0.8 here against Fuzzy~2 there.
        return "Fuzzy~" + similarity;
    }
}
