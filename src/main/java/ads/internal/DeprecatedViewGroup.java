/*
 * A deprecated ViewGroup built with a null Context. Its onLayout and onMeasure overrides throw a
 * NullPointerException instead of laying anything out.
 */
package ads.internal;

import android.view.ViewGroup;

@Deprecated
public final class DeprecatedViewGroup extends ViewGroup {

    protected DeprecatedViewGroup() {
        super(null);
    }

    @Override
    protected final void onLayout(boolean changed, int left, int top, int right, int bottom) {
        throw null;
    }

    @Override
    protected final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        throw null;
    }
}
