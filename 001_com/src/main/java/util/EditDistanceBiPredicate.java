/*
 * A string match test: both values become text via String.valueOf, so null compares as the text
 * null, and QueryOperations.fuzzy decides the match within the fixed edit distance.
 */
package util;

import java.util.function.BiPredicate;

public class EditDistanceBiPredicate<V> implements BiPredicate<V, V>
{
    private final int editDistance;

    EditDistanceBiPredicate(int editDistance)
    {
        this.editDistance = editDistance;
    }

    @Override
    public boolean test(V first, V second)
    {
        return QueryOperations.fuzzy(String.valueOf(first), String.valueOf(second), editDistance);
    }

    public int getEditDistance()
    {
        return this.editDistance;
    }

    @Override
    public String toString()
    {
        return "Fuzzy~" + this.editDistance; // same as for SimilarityBiPredicate
    }
}
