package formula;

import android.view.View;

import java.util.ArrayList;
import java.util.Stack;

/**
 * Recycled grid views per view type. take() gives the most recently recycled view first, so a
 * cell removed and rebuilt at once gets its own view back.
 */
public class ViewPool {
    private final ArrayList<Stack<View>> views;

    /**
     * One stack per type, indexed by type. recycle and take throw IndexOutOfBoundsException for a
     * type outside 0 to viewTypeCount - 1.
     */
    public ViewPool(int viewTypeCount) {
        views = new ArrayList<Stack<View>>(viewTypeCount);
        for (int type = 0; type < viewTypeCount; type++) {
            views.add(new Stack<View>());
        }
    }

    public void recycle(View view, int type) {
        views.get(type).push(view);
    }

    /**
     * @return null when no view of this type is waiting
     */
    public View take(int type) {
        Stack<View> stack = views.get(type);
        return stack.isEmpty() ? null : stack.pop();
    }
}
