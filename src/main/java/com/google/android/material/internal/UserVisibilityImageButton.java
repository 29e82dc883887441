/*
 * Image button that remembers the visibility last set from outside, separately from visibility
 * changed internally. The public setVisibility counts as a user change, while
 * setVisibilityInternal(v, false) changes what is shown without overwriting the remembered value,
 * which starts as the inflated visibility.
 */
package com.google.android.material.internal;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageButton;

@SuppressLint("AppCompatCustomView")
public class UserVisibilityImageButton extends ImageButton {

  private int userSetVisibility;

  public UserVisibilityImageButton(Context context, AttributeSet attrs) {
    this(context, attrs, 0);
  }

  public UserVisibilityImageButton(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
    userSetVisibility = getVisibility();
  }

  public final void setVisibilityInternal(int visibility, boolean fromUser) {
    super.setVisibility(visibility);
    if (fromUser) {
      this.userSetVisibility = visibility;
    }
  }

  public final int getUserSetVisibility() {
    return userSetVisibility;
  }

  @Override
  public void setVisibility(int visibility) {
    setVisibilityInternal(visibility, true);
  }
}
