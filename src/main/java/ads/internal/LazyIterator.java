/*
 * An Iterator that asks the subclass for an element only when hasNext needs one. computeNext
 * returns the element or calls done() to end iteration, and the state field records whether a
 * value is buffered.
 */
package ads.internal;

import java.util.Iterator;
import java.util.NoSuchElementException;

abstract class LazyIterator implements Iterator {

    // state: 1 ready, 2 not ready, 3 done, 4 computing or failed
    private int state = 2;
    private Object next;

    protected LazyIterator() {
    }

    protected abstract Object computeNext();

    protected final Object done() {
        state = 3;
        return null;
    }

    @Override
    public final boolean hasNext() {
        Preconditions.checkState(state != 4);
        int s = state;
        if (s == 0) {
            throw null;
        }
        switch (s - 1) {
            case 0:
                 return true;
            case 2:
                 return false;
        }
        // State 4 stays set while computeNext runs, and also if it throws. The state != 4 check
        // above therefore rejects reentrant calls and calls made after a failure.
        state = 4;
        next = computeNext();
        // Example: computeNext returns "a", so state becomes 1 and hasNext returns true. next()
        // returns "a" and resets state to 2. The next hasNext calls computeNext, which calls
        // done(), so state becomes 3. From then on, every hasNext returns false without computing
        // again.
        if(state == 3) {
            return false;
        }
        state = 1;
        return true;
    }

    @Override
    public final Object next() {
        if (!hasNext()) {
            throw new NoSuchElementException();
        }
        // Resetting to 2 makes the next hasNext compute a fresh element. Clearing next drops the
        // iterator's reference to the returned value.
        state = 2;
        Object result = next;
        next = null;
        return result;
    }

    @Override
    public final void remove() {
        throw new UnsupportedOperationException();
    }
}
