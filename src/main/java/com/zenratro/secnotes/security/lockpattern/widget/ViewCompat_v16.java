/*
 * Forwards text to a view's accessibility announcement (available from Android API 16) through one
 * static call.
 */
package com.zenratro.secnotes.security.lockpattern.widget;

import android.view.View;

public class ViewCompat_v16 {

    public static void announceForAccessibility(View view, CharSequence text) {
		view.announceForAccessibility(text);
	}

}
