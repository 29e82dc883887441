/*
 * Measures text for a drawable with a TextPaint and keeps the drawable told about font and
 * appearance changes. The width is cached until something marks it dirty: a new text appearance, a
 * font delivered or failed asynchronously, or an explicit setTextWidthDirty call. The owning
 * drawable is reached only through a weak reference to its DrawableCallback, and invalidate and
 * onStateChange are called on it whenever the measured text may have changed.
 */
package com.google.android.material.internal;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.TextPaint;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import resources.TextAppearance;
import resources.TextAppearanceFontCallback;

import java.lang.ref.WeakReference;

public class TextDrawableHelper {
  private final TextPaint textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);

  @Nullable private TextAppearance textAppearance;
  /**
   * Fonts resolved synchronously are ignored here because setTextAppearance marks the width dirty
   * and invalidates right after its own update calls; only later deliveries need to trigger that
   * from the callback.
   */
  private final TextAppearanceFontCallback fontCallback =
      new TextAppearanceFontCallback() {
        @Override
        public void onFontRetrieved(@NonNull Typeface typeface, boolean fontResolvedSynchronously) {
          if (fontResolvedSynchronously) {
            return;
          }
          textWidthDirty = true;
          DrawableCallback callback = delegate.get();
          if (callback != null) {
            callback.invalidate();
          }
        }

        @Override
        public void onFontRetrievalFailed(int reason) {
          textWidthDirty = true;
          DrawableCallback callback = delegate.get();
          if (callback != null) {
            callback.invalidate();
          }
        }
      };

  private boolean textWidthDirty = true;

  private float measureTextWidth;
  private float measureAscent;

  /**
   * Held weakly so the helper does not keep the drawable alive; once the callback is collected,
   * invalidations are skipped.
   */
  @NonNull private WeakReference<DrawableCallback> delegate = new WeakReference<>(null);

  public TextDrawableHelper(@NonNull DrawableCallback drawableCallback) {
    setDelegate(drawableCallback);
  }

  @NonNull
  public TextPaint getTextPaint() {
    return textPaint;
  }

  /**
   * The text argument is only measured while the cache is dirty, so a caller that changes the text
   * must call setTextWidthDirty(true) first or it gets the previous width back.
   */
  public float getTextWidth(@Nullable String text) {
    if (!textWidthDirty) {
      return measureTextWidth;
    }
    updateTextMeasures(text);
    return measureTextWidth;
  }

  private float measureTextWidth(@Nullable CharSequence text) {
    return text == null ? 0 : textPaint.measureText(text, 0, text.length());
  }

  private float measureAscent(@Nullable String text) {
    return text == null ? 0 : Math.abs(textPaint.getFontMetrics().ascent);
  }

  private void updateTextMeasures(@Nullable String text) {
    measureTextWidth = measureTextWidth(text);
    measureAscent = measureAscent(text);
    textWidthDirty = false;
  }

  public void setTextWidthDirty(boolean dirty) {
    this.textWidthDirty = dirty;
  }

  public void setTextAppearance(@Nullable TextAppearance textAppearance, Context context) {
    // Compared by identity, so passing the same instance again does nothing; passing null clears
    // the appearance and still invalidates the callback, but leaves the paint and the dirty flag
    // as they were.
    if (this.textAppearance != textAppearance) {
      this.textAppearance = textAppearance;
      if (textAppearance != null) {
        textAppearance.updateMeasureState(context, textPaint, fontCallback);
        DrawableCallback callback = delegate.get();
        // Set between the measure and draw updates so updateDrawState sees the drawable's current
        // state in the paint.
        if (callback != null) {
          textPaint.drawableState = callback.getState();
        }
        textAppearance.updateDrawState(context, textPaint, fontCallback);
        textWidthDirty = true;
      }

      DrawableCallback callback = delegate.get();
      if (callback != null) {
        callback.invalidate();
        callback.onStateChange(callback.getState());
      }
    }
  }

  /**
   * Expects a non-null appearance to have been set; it reapplies the draw state to the paint but
   * does not mark the width dirty.
   */
  public void updateDrawState(Context context) {
    textAppearance.updateDrawState(context, textPaint, fontCallback);
  }

  @Nullable
  public TextAppearance getTextAppearance() {
    return textAppearance;
  }

  public void setDelegate(@NonNull DrawableCallback delegate) {
    this.delegate = new WeakReference<>(delegate);
  }

  public interface DrawableCallback {
    @NonNull
    public int[] getState();

    void invalidate();

    boolean onStateChange(int[] state);
  }
}
