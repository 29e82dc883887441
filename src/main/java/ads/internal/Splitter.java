/*
 * Splits text lazily: split returns an iterable, and each of its iterators comes from the
 * strategy, here a SplitterStrategyImpl that builds a ChunkSplitter.
 */
package ads.internal;

import java.util.Iterator;

public final class Splitter {
    private final SplitterStrategy strategy;

    private Splitter(SplitterStrategy splittingBehaviour) {
        this.strategy = splittingBehaviour;
    }

    public static Splitter create(int limit) {
        return new Splitter(new SplitterStrategyImpl(4000));
    }

    static Iterator iteratorFor(Splitter splitter, CharSequence sequence) {
        return splitter.createIterator(sequence);
    }

    private final Iterator createIterator(CharSequence sequence) {
        return this.strategy.iterate(this, sequence);
    }

    public final Iterable<String> split(CharSequence sequence) {
        if (sequence != null) {
            return new SplitterIterable(this, sequence);
        }
        // throw null raises NullPointerException, so a null sequence fails right away instead of
        // on first iteration.
        throw null;
    }
}
