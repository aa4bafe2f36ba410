/*
 * Enumerates index terms similar to a given term in two passes. The first pass walks a
 * FuzzyTermsEnum limited to two edits and keeps only terms that the filtering enum's testTerm
 * accepts. If more edits were requested, a second pass pulls further terms from the filtering
 * enum, starting one edit beyond the fuzzy limit. The second pass stops once the accumulated
 * document frequencies reach maxDocs, or once the best-match total reaches maxExpansions. Every
 * other TermsEnum method is forwarded to whichever enum the firstPass flag selects, so callers
 * must read term statistics right after next.
 */
package com.g1.dcg.graph.neo4j.lucene;

import java.io.IOException;

import org.apache.lucene.index.PostingsEnum;
import org.apache.lucene.index.Term;
import org.apache.lucene.index.TermState;
import org.apache.lucene.index.Terms;
import org.apache.lucene.index.TermsEnum;
import org.apache.lucene.search.FuzzyTermsEnum;
import org.apache.lucene.util.AttributeSource;
import org.apache.lucene.util.BytesRef;

public class SimilarityTermsEnum extends TermsEnum {

    private final int prefixLength;
    private final int maxExpansions;
    private final int maxEdits;
    private final boolean transpositions;

    private final String prefix;
    private final float minimumSimilarity;
    private final int maxDocs;
    private final Terms terms;
    private final Term term;

    private FilteringSimilarityTermsEnum filteringSimilarityTermsEnum;
    private FuzzyTermsEnum fuzzyTermsEnum;
    private boolean firstPass = true;
    private int totalDocFreq = 0;
    private int totalBestMatch;
    private int maxComparisons;
    private final boolean doSecondPass;

    /**
     * Convenience form with fixed limits: prefix length 0, maxExpansions 50, maxDocs 1024,
     * maxComparisons 65535 and transpositions on.
     */
    public SimilarityTermsEnum(Terms terms, Term term, float minSimilarity, AttributeSource atts, int maxEdits) throws IOException {
        this(terms, term, minSimilarity, 0, 50, 1024, 65535, atts, maxEdits, true);
    }

    public SimilarityTermsEnum(Terms terms, Term term, float minSimilarity, int prefixLength, int maxExpansions,
                               int maxDocs, int maxComparisons, AttributeSource atts, int maxEdits, boolean transpositions) throws IOException {
        this.terms = terms;
        this.term = term;
        this.minimumSimilarity = minSimilarity;
        // prefixLength must not exceed the term text's length, or substring throws
        // StringIndexOutOfBoundsException.
        this.prefix = term.text().substring(0, prefixLength);
        this.prefixLength = prefixLength;
        this.maxExpansions = maxExpansions;
        this.maxComparisons = maxComparisons;
        this.maxDocs = maxDocs;
        this.maxEdits = maxEdits;
        this.transpositions = transpositions;
        // The fuzzy enum supports at most 2 edits; larger distances are handled by a second, filtering pass
        int fuzzyEdits = maxEdits > 2 ? 2 : maxEdits;
        fuzzyTermsEnum = new FuzzyTermsEnum(terms, atts, term, fuzzyEdits, prefixLength, transpositions);
        // Example: maxEdits 3 gives fuzzyEdits 2 and enables the second pass; maxEdits 1 or 2
        // never runs it.
        this.doSecondPass = maxEdits > fuzzyEdits;
        // The filtering enum shares the fuzzy enum's AttributeSource and begins at fuzzyEdits + 1.
        // This makes its second-pass terms start where the first pass stopped. It is built even
        // without a second pass, because testTerm is used in the first pass.
        filteringSimilarityTermsEnum = new FilteringSimilarityTermsEnum(terms, term, fuzzyTermsEnum.attributes(), minSimilarity, fuzzyEdits + 1, maxComparisons, prefixLength);
    }

    @Override
    public AttributeSource attributes() {
        return fuzzyTermsEnum.attributes();
    }

    @Override
    public BytesRef next() throws IOException {
        BytesRef next = null;
        // Rejected fuzzy terms are skipped inside the loop, so each returned first-pass term has
        // passed testTerm. Its docFreq is read while firstPass is still true, so the fuzzy enum is
        // the one consulted.
        if (firstPass) {
            do {
                next = fuzzyTermsEnum.next();
            } while (next != null && !filteringSimilarityTermsEnum.testTerm(next));
            if (next == null) {
                firstPass = false;
                // The first pass's whole document total counts as best matches, and it is the
                // starting level for the maxExpansions check.
                totalBestMatch = totalDocFreq;
            } else {
                totalDocFreq += docFreq();
            }
        }
        // On the call that exhausts the first pass, control falls through to here, so that same
        // call can already return a second-pass term. Without a second pass, next stays null.
        if (!firstPass && (doSecondPass)) {
            if (totalBestMatch < maxExpansions) {
                if (totalDocFreq < maxDocs) {
                    next = filteringSimilarityTermsEnum.next();
                    if (next != null) {
                        totalDocFreq += docFreq();
                        // Only terms at the filtering enum's current minimum edit distance count
                        // toward maxExpansions; all terms count toward maxDocs.
                        if (filteringSimilarityTermsEnum.isEditsMinimum()) {
                            totalBestMatch += docFreq();
                        }
                    }
                }
            }
        }
        return next;
    }

    /**
     * Like the other forwarding methods, the choice follows firstPass, so the answer describes
     * whichever enum produced the last term.
     */
    @Override
    public int docFreq() throws IOException {
        return firstPass ? fuzzyTermsEnum.docFreq() : filteringSimilarityTermsEnum.docFreq();
    }

    @Override
    public long totalTermFreq() throws IOException {
        return firstPass ? fuzzyTermsEnum.totalTermFreq() : filteringSimilarityTermsEnum.totalTermFreq();
    }

    @Override
    public PostingsEnum postings(PostingsEnum reuse, int flags) throws IOException {
        return firstPass ? fuzzyTermsEnum.postings(reuse, flags) : filteringSimilarityTermsEnum.postings(reuse, flags);
    }

    @Override
    public void seekExact(BytesRef term, TermState state) throws IOException {
        if (firstPass) {
            fuzzyTermsEnum.seekExact(term, state);
        } else {
            filteringSimilarityTermsEnum.seekExact(term, state);
        }
    }

    @Override
    public TermState termState() throws IOException {
        return firstPass ? fuzzyTermsEnum.termState() : filteringSimilarityTermsEnum.termState();
    }

    @Override
    public long ord() throws IOException {
        return firstPass ? fuzzyTermsEnum.ord() : filteringSimilarityTermsEnum.ord();
    }

    @Override
    public boolean seekExact(BytesRef text) throws IOException {
        return firstPass ? fuzzyTermsEnum.seekExact(text) : filteringSimilarityTermsEnum.seekExact(text);
    }

    @Override
    public SeekStatus seekCeil(BytesRef text) throws IOException {
        return firstPass ? fuzzyTermsEnum.seekCeil(text) : filteringSimilarityTermsEnum.seekCeil(text);
    }

    @Override
    public void seekExact(long ord) throws IOException {
        if (firstPass) {
            fuzzyTermsEnum.seekExact(ord);
        } else {
            filteringSimilarityTermsEnum.seekExact(ord);
        }
    }

    @Override
    public BytesRef term() throws IOException {
        return firstPass ? fuzzyTermsEnum.term() : filteringSimilarityTermsEnum.term();
    }

    /**
     * Both scoring values come from the fuzzy enum, even for terms returned in the second pass.
     */
    public float getMinSimilarity() {
        return fuzzyTermsEnum.getMinSimilarity();
    }

    public float getScaleFactor() {
        return fuzzyTermsEnum.getScaleFactor();
    }
}
