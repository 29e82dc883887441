/*
 * Strategy producing the iterator of pieces for a splitter and an input.
 */
package ads.internal;

import java.util.Iterator;

interface SplitterStrategy {
    Iterator iterate(Splitter splitter, CharSequence input);
}
