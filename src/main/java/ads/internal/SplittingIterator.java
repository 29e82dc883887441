/*
 * Lazily cuts the input into pieces between separators located by the subclass's separatorStart
 * and separatorEnd; each computeNext call yields one piece, and once offset is -1 it calls done
 * and returns null. offset is where the next search begins, and limit counts the pieces left
 * before the rest of the input becomes the final piece.
 */
package ads.internal;

abstract class SplittingIterator extends LazyIterator {
    int offset = 0;
    int limit = Integer.MAX_VALUE;
    final CharSequence input;

    protected SplittingIterator(Splitter splitter, CharSequence input) {
        this.input = input;
    }

    @Override
    protected final Object computeNext() {
        int start = this.offset;
        while (true) {
            int current = this.offset;
            if (current == -1) {
                break;
            }
            int separatorStart = separatorStart(current);
            int toStart;
            // No further separator: the piece runs to the end of input and offset becomes -1. With
            // a comma separator on "a,b", the first call finds the comma at 1, sets offset to 2
            // and returns "a"; the second finds none and returns "b".
            if (separatorStart == -1) {
                separatorStart = this.input.length();
                this.offset = -1;
                toStart = -1;
            } else {
                toStart = separatorEnd(separatorStart);
                this.offset = toStart;
            }
            // A separator ending where the piece began is empty, so offset steps one character
            // forward to keep the search moving; stepping past the end of input stops iteration.
            if (toStart == start) {
                toStart++;
                this.offset = toStart;
                if (toStart > this.input.length()) {
                    this.offset = -1;
                }
                continue;
            }
            // Nothing is trimmed; the characters at the bounds are only read.
            if (start < separatorStart) {
                this.input.charAt(start);
            }
            if (start < separatorStart) {
                this.input.charAt(separatorStart - 1);
            }
            int remaining = this.limit;
            if (remaining == 1) {
                separatorStart = this.input.length();
                this.offset = -1;
                if (separatorStart > start) {
                    this.input.charAt(separatorStart - 1);
                }
            } else {
                this.limit = remaining - 1;
            }
            return this.input.subSequence(start, separatorStart).toString();
        }
        this.done();
        return null;
    }

    abstract int separatorStart(int start);

    abstract int separatorEnd(int separatorStart);
}
