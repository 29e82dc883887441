/*
 * Joins the string forms of an iterator's elements into a StringBuilder, placing the delimiter
 * only between elements.
 */
package ads.internal;

import java.io.IOException;
import java.util.Iterator;
import java.util.Objects;

public final class Joiner {
    static final CharSequence toCharSequence(Object obj) {
        // A null element throws NullPointerException.
        Objects.requireNonNull(obj);
        return obj instanceof CharSequence ? (CharSequence) obj : obj.toString();
    }

    public static final StringBuilder appendAll(StringBuilder stringBuilder, Iterable<?> iterable, String delimiter) {
        return appendIterator(stringBuilder, iterable.iterator(), delimiter);
    }

    public static final StringBuilder appendIterator(StringBuilder stringBuilder, Iterator<?> it, String delimiter) {
        // Appendable.append declares IOException
        Appendable appendable = stringBuilder;
        try {
            // With no elements the builder is left unchanged. For 1, 2, 3 with ", " it appends "1,
            // 2, 3".
            if (it.hasNext()) {
                appendable.append(toCharSequence(it.next()));
                while (it.hasNext()) {
                    appendable.append(delimiter);
                    appendable.append(toCharSequence(it.next()));
                }
            }
            return stringBuilder;
        } catch (IOException e) {
            // StringBuilder's append never throws IOException, so this branch is treated as
            // impossible.
            throw new AssertionError(e);
        }
    }
}
