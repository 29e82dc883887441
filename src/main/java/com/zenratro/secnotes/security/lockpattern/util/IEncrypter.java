package com.zenratro.secnotes.security.lockpattern.util;

import android.content.Context;

import com.zenratro.secnotes.security.lockpattern.widget.LockPatternView;

import java.util.List;

/**
 * An encryption interface that encrypts and decrypts pattern.
 *
 */
public interface IEncrypter {

	/**
	 * Encrypt a pattern.
	 * 
	 * @param context
	 * @param pattern
	 *            A List of cells.
	 * @return The encrypted pattern as characters.
	 */
	char[] encrypt(Context context, List<LockPatternView.Cell> pattern);

	/**
	 * Decrypt a pattern.
	 * 
	 * @param context
	 * @param pattern
	 *            An encrypted pattern.
	 * @return The decrypted pattern in a List of cells.
	 */
	List<LockPatternView.Cell> decrypt(Context context, char[] pattern);

}
