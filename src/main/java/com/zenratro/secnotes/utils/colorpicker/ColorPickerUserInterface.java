/*
 * Callback taking the tapped color's index and the caller's context value.
 */
package com.zenratro.secnotes.utils.colorpicker;

public interface ColorPickerUserInterface
{
    void onColorSelected(byte pos, int contextId);
}
