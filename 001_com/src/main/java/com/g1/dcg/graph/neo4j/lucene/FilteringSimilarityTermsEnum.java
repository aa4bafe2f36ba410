package com.g1.dcg.graph.neo4j.lucene;

import java.io.IOException;

import org.apache.lucene.index.FilteredTermsEnum;
import org.apache.lucene.index.Term;
import org.apache.lucene.index.Terms;
import org.apache.lucene.search.BoostAttribute;
import org.apache.lucene.util.AttributeSource;
import org.apache.lucene.util.BytesRef;
import org.apache.lucene.util.StringHelper;

/**
 * Enumerates, in term order, the terms that share the term's prefix, are at least minEdits edits
 * away from it and are at least minSimilarity similar to it, where the similarity is
 * 1 - edits / (prefix length + the shorter length of the two texts after the prefix), and an
 * adjacent transposition counts as one edit. It stops after maxComparisons terms have been
 * compared. Each accepted term's similarity is set as its boost in the given attributes.
 */
public class FilteringSimilarityTermsEnum extends FilteredTermsEnum {

    private final AttributeSource atts;
    private final BoostAttribute boostAtt;
    private final String prefix;
    private final int[] text;
    private final BytesRef prefixBytesRef;
    private final float minimumSimilarity;
    private final int minEdits;
    private final int maxComparisons;
    private int comparisons = 0;
    /**
     * Edit distance of the term last accepted.
     */
    private int currentEdits = -1;

    public FilteringSimilarityTermsEnum(Terms terms, Term term, AttributeSource atts, float minSimilarity,
                                        int minEdits, int maxComparisons, int prefixLength) throws IOException {
        super(terms.iterator());
        this.atts = atts;
        this.boostAtt = atts.addAttribute(BoostAttribute.class);
        this.minimumSimilarity = minSimilarity;
        this.minEdits = minEdits;
        this.maxComparisons = maxComparisons;
        final String termText = term.text();
        // prefixLength counts UTF-16 chars and must lie between 0 and the term's length, or
        // substring throws. The rest is held as code points, so a supplementary character counts
        // as one edit.
        this.prefix = termText.substring(0, prefixLength);
        this.text = termText.substring(prefixLength).codePoints().toArray();
        this.prefixBytesRef = new BytesRef(prefix);
        // Seeking to the prefix skips every term that sorts before it, so those terms are never
        // compared.
        setInitialSeekTerm(prefixBytesRef);
    }

    @Override
    public AttributeSource attributes() {
        return atts;
    }

    @Override
    protected AcceptStatus accept(BytesRef term) throws IOException {
        if (!StringHelper.startsWith(term, prefixBytesRef)) {
            // Terms are sorted, so no later term has the prefix either.
            return AcceptStatus.END;
        }
        // This is checked after the prefix test, so the cap can only end the walk inside the
        // prefix range. Rejected terms count toward it as well as accepted ones.
        if (comparisons >= maxComparisons) {
            return AcceptStatus.END;
        }
        comparisons++;
        final int[] target = getTarget(term);
        final int edits = editDistance(text, target);
        if (edits < minEdits) {
            return AcceptStatus.NO;
        }
        // E.g. prefix "ab", text "cde" and term "abcdf" give one edit over 2 + 3 = 5, a similarity
        // of 0.8.
        final float similarity = similarity(edits, target.length);
        if (similarity < minimumSimilarity) {
            return AcceptStatus.NO;
        }
        currentEdits = edits;
        boostAtt.setBoost(similarity);
        return AcceptStatus.YES;
    }

    /**
     * True if the term shares the prefix and is at least minSimilarity similar, whatever its edit
     * distance; it does not move this enumeration.
     */
    public boolean testTerm(BytesRef term) {
        if (!StringHelper.startsWith(term, prefixBytesRef)) {
            return false;
        }
        final int[] target = getTarget(term);
        return similarity(editDistance(text, target), target.length) >= minimumSimilarity;
    }

    /**
     * True if the current term is at exactly the minimum edit distance of this enumeration.
     */
    public boolean isEditsMinimum() {
        return currentEdits == minEdits;
    }

    private int[] getTarget(BytesRef term) {
        // Callers test the prefix first, so cutting by the prefix's char count lands right after
        // the shared text.
        return term.utf8ToString().substring(prefix.length()).codePoints().toArray();
    }

    private float similarity(int edits, int targetLength) {
        final int length = prefix.length() + Math.min(text.length, targetLength);
        // This happens only with an empty prefix and an empty text on one side. It avoids dividing
        // by zero.
        if (length == 0) {
            return edits == 0 ? 1.0f : 0.0f;
        }
        // The result can go below zero, e.g. text "a" against "bcd" with no prefix is 3 edits over
        // 1, giving -2.0.
        return 1.0f - ((float) edits / (float) length);
    }

    /**
     * Levenshtein distance in which the transposition of two adjacent characters counts as one
     * edit (optimal string alignment).
     */
    private static int editDistance(int[] s, int[] t) {
        final int n = s.length;
        final int m = t.length;
        // Three rows suffice because the transposition step looks back two rows, so memory stays
        // at 3 * (m + 1).
        int[] previous2 = new int[m + 1];
        int[] previous = new int[m + 1];
        int[] current = new int[m + 1];
        for (int j = 0; j <= m; j++) {
            previous[j] = j;
        }
        for (int i = 1; i <= n; i++) {
            current[0] = i;
            for (int j = 1; j <= m; j++) {
                final int cost = s[i - 1] == t[j - 1] ? 0 : 1;
                int d = Math.min(Math.min(previous[j] + 1, current[j - 1] + 1), previous[j - 1] + cost);
                // Two swapped adjacent characters, e.g. "ab" against "ba", cost one edit from two
                // rows back instead of two substitutions.
                if (i > 1 && j > 1 && s[i - 1] == t[j - 2] && s[i - 2] == t[j - 1]) {
                    d = Math.min(d, previous2[j - 2] + 1);
                }
                current[j] = d;
            }
            // Rotating keeps the last finished row in previous. With an empty s, previous is still
            // the first row, so the result is m.
            final int[] tmp = previous2;
            previous2 = previous;
            previous = current;
            current = tmp;
        }
        return previous[m];
    }
}
