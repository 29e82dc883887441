/*
 * Static view helpers for inset-driven padding, dp conversion, background color lookup, ancestor
 * elevation, layout direction, showing the soft keyboard and tint mode parsing.
 * setWindowInsetsPadding snapshots the view's padding, installs an insets listener that hands each
 * dispatch a copy of that snapshot to an InsetsApplier, and then calls
 * requestApplyInsetsWhenAttached so insets are requested once the view is in a window.
 */
package com.google.android.material.internal;

import static androidx.annotation.RestrictTo.Scope.LIBRARY_GROUP;

import view.OnApplyWindowInsetsListener;
import view.ViewCompat;
import view.WindowInsetsControllerCompat;
import view.WindowInsetsCompat;

import content.ContextCompat;

import com.google.android.material.drawable.DrawableUtils;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.PorterDuff.Mode;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewParent;
import android.view.inputmethod.InputMethodManager;

import androidx.annotation.Dimension;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RestrictTo;

@RestrictTo(LIBRARY_GROUP)
public class ViewUtils {

  public interface InsetsApplier {
    @NonNull
    WindowInsetsCompat onApplyWindowInsets(
        @NonNull View view,
        @NonNull WindowInsetsCompat insets,
        @NonNull RelativePadding initialPadding);
  }

  /**
   * Padding recorded as start and end rather than left and right; the copy constructor lets each
   * insets dispatch get its own mutable instance.
   */
  public static class RelativePadding {
    public int start;
    public int top;
    public int end;
    public int bottom;

    public RelativePadding(int start, int top, int end, int bottom) {
      this.start = start;
      this.top = top;
      this.end = end;
      this.bottom = bottom;
    }

    public RelativePadding(@NonNull RelativePadding other) {
      this.start = other.start;
      this.top = other.top;
      this.end = other.end;
      this.bottom = other.bottom;
    }
  }

  public static void setWindowInsetsPadding(
      @NonNull View view, @NonNull InsetsApplier insetsApplier) {
    // Captured once, before any insets are applied, so repeated dispatches start from the original
    // padding rather than from padding already grown by earlier insets.
    RelativePadding initialPadding =
        new RelativePadding(
            ViewCompat.getPaddingStart(view),
            view.getPaddingTop(),
            ViewCompat.getPaddingEnd(view),
            view.getPaddingBottom());

    ViewCompat.setOnApplyWindowInsetsListener(
        view,
        new OnApplyWindowInsetsListener() {
          @Override
          public WindowInsetsCompat onApplyWindowInsets(View view, WindowInsetsCompat insets) {
            // A fresh copy on every dispatch, so an applier that edits the padding object cannot
            // change what the next dispatch receives.
            return insetsApplier.onApplyWindowInsets(
                view, insets, new RelativePadding(initialPadding));
          }
        });
    requestApplyInsetsWhenAttached(view);
  }

  /**
   * Multiplies by the display density, e.g. 16 dp on a density of 2.0 gives 32.0 px.
   */
  public static float dpToPx(@NonNull Context context, @Dimension int dp) {
    return TypedValue.applyDimension(
        TypedValue.COMPLEX_UNIT_DIP, (float) dp, context.getResources().getDisplayMetrics());
  }

  @Nullable
  public static Integer getBackgroundColor(@NonNull View view) {
    // Null when DrawableUtils finds no color state list for the background; otherwise the list's
    // default color, ignoring any state-specific colors.
    ColorStateList colorStateList = DrawableUtils.getColorStateListOrNull(view.getBackground());
    return colorStateList != null ? colorStateList.getDefaultColor() : null;
  }

  private static InputMethodManager getInputMethodManager(@NonNull View view) {
    return ContextCompat.getSystemService(view.getContext(), InputMethodManager.class);
  }

  /**
   * Sums the elevation of each View ancestor until a parent is not a View; the view's own
   * elevation is not included, so a parent at 4 and grandparent at 2 give 6.
   */
  public static float getTotalElevation(@NonNull View view) {
    float elevation = 0;

    for (ViewParent parent = view.getParent(); parent instanceof View; parent = parent.getParent()) {
      elevation += ViewCompat.getElevation((View) parent);
    }

    return elevation;
  }

  public static boolean isLayoutRtl(@NonNull View view) {
    return ViewCompat.getLayoutDirection(view) == ViewCompat.LAYOUT_DIRECTION_RTL;
  }

  public static void requestFocusAndShowKeyboard(@NonNull final View view, boolean useInsets) {
    view.requestFocus();
    // Posted so the keyboard request runs on a later pass of the message queue, after the focus
    // change has been handled.
    view.post(() -> showKeyboard(view, useInsets));
  }

  public static void showKeyboard(@NonNull View view, boolean useInsets) {
    // The insets controller is used only when asked for and available; otherwise the
    // InputMethodManager is asked with SHOW_IMPLICIT.
    if (useInsets) {
      WindowInsetsControllerCompat view_controller = ViewCompat.getWindowInsetsController(view);
      if (view_controller != null) {
        view_controller.show(WindowInsetsCompat.Type.ime());
        return;
      }
    }
    getInputMethodManager(view).showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
  }

  public static Mode parseTintMode(int value, Mode defaultMode) {
    // Any value without a case here, including unknown ones, returns defaultMode unchanged.
    switch (value) {
      case 3:
        return Mode.SRC_OVER;
      case 5:
        return Mode.SRC_IN;
      case 9:
        return Mode.SRC_ATOP;
      case 14:
        return Mode.MULTIPLY;
      case 15:
        return Mode.SCREEN;
      case 16:
        return Mode.ADD;
      default:
        return defaultMode;
    }
  }

  public static void requestApplyInsetsWhenAttached(@NonNull View view) {
    // An unattached view gets the request deferred to its first attach; the listener removes
    // itself so later re-attachments do not request insets again.
    if (ViewCompat.isAttachedToWindow(view)) {
      ViewCompat.requestApplyInsets(view);
    } else {
      view.addOnAttachStateChangeListener(
          new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View view) {
              view.removeOnAttachStateChangeListener(this);
              ViewCompat.requestApplyInsets(view);
            }
            @Override
            public void onViewDetachedFromWindow(View v) {}
          });
    }
  }
}
