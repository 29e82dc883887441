/*
 * Strategy that answers every iterate call with a new ChunkSplitter over the input, passing 4000
 * to it.
 */
package ads.internal;

import java.util.Iterator;

final class SplitterStrategyImpl implements SplitterStrategy {

    SplitterStrategyImpl(int limit) {
    }

    @Override
    public final Iterator iterate(Splitter splitter, CharSequence input) {
        return new ChunkSplitter(this, splitter, input, 4000);
    }
}
