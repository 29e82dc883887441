/*
 * Splits input into fixed 4000-character pieces. Separators are zero width, so no characters are
 * lost between pieces.
 */
package ads.internal;

final class ChunkSplitter extends SplittingIterator {
    // Cuts the input every 4000 characters
    @Override // ads.internal.SplittingIterator
    public final int separatorStart(int start) {
        // For example, with length 9000, start 4000 gives 8000. Start 8000 gives 12000, which is
        // not below 9000, so -1 is returned.
        int next = start + 4000;
        if (next < this.input.length()) {
            return next;
        }
        return -1;
    }

    @Override // ads.internal.SplittingIterator
    public final int separatorEnd(int separatorStart) {
        return separatorStart;
    }

    ChunkSplitter(SplitterStrategyImpl strategy, Splitter splitter, CharSequence input, int chunkSize) {
        super(splitter, input);
    }
}
