/*
 * Binds a splitter to one input so the split can be iterated repeatedly; every call to iterator
 * asks the splitter for a fresh iterator over the same sequence.
 */
package ads.internal;

import java.util.Iterator;

final class SplitterIterable implements Iterable {
    final CharSequence sequence;
    final Splitter splitter;

    SplitterIterable(Splitter splitter, CharSequence sequence) {
        this.sequence = sequence;
        this.splitter = splitter;
    }

    @Override // java.lang.Iterable
    public final Iterator iterator() {
        return Splitter.iteratorFor(this.splitter, this.sequence);
    }

    @Override // java.lang.Object
    public final String toString() {
        StringBuilder appendable = new StringBuilder().append('[');
        // Passes the whole iterable to Joiner.appendAll with ", " as separator, so printing runs
        // the split.
        Joiner.appendAll(appendable, this, ", ");
        return appendable.append(']').toString();
    }
}
