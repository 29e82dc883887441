/*
 * Maps font names to one-based font ids and applies the matching bundled typeface to a view tree.
 * getFontId turns a name from FONT_NAMES into an id, and getFontResources turns an id into a font
 * resource. applyFont walks a view hierarchy, loading the typeface through loadTypeface for text
 * views and passing the raw id to RichEditor instances.
 */
package com.zenratro.secnotes.utils;

import androidx.core.content.res.ResourcesCompat;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.zenratro.secnotes.R;
import com.zenratro.secnotes.notepad.richeditor.RichEditor;

import java.util.Arrays;
import java.util.HashMap;

public class FontUtils
{
    /**
     * Index i here corresponds to font id i + 1 in getFontResources: "Arial" at index 5 is id 6,
     * which is arial_regular. Reordering or inserting a name shifts every id after it.
     */
    public static String[] FONT_NAMES = new String[] {
            "Roboto", "Roboto Slab", "Times new roman", "Hand Writing", "Amazon", "Arial",
            "Coda", "Droid Serif", "Mermalad", "Nova Square", "Oswald", "Product Sans"
    };

    // Font ids are one-based; an unknown name yields defaultFontId + 1
    public static byte getFontId(String fontName, byte defaultFontId) {
        byte fontId = defaultFontId;

        // indexOf compares with equals, so the match is case-sensitive: "arial" is not found and
        // falls back to the default.
        int id = Arrays.asList(FONT_NAMES).indexOf(fontName);
        if(id != -1)
            fontId = (byte) id;

        return (byte) (fontId + 1);
    }

    private static Typeface loadTypeface(Context context, byte fontId) {
        // Only the "Regular" key is ever filled in, so each lookup resolves to exactly one font
        // resource.
        return ResourcesCompat.getFont(context, getFontResources(fontId).get("Regular"));
    }

    private static HashMap<String, Integer> getFontResources(byte fontId) {
        HashMap<String, Integer> resources = new HashMap<>();
        // Ids 2 to 12 each pick a specific font. Id 1 (Roboto), zero, negative values and anything
        // above 12 all fall to roboto_regular.
        switch (fontId) {
            case (byte) 2 :
                resources.put("Regular", R.font.robotoslab_regular);
                break;
            case (byte) 3 :
                resources.put("Regular", R.font.timesnewroman_regular);
                break;
            case (byte) 4 :
                resources.put("Regular", R.font.angelina_regular);
                break;
            case (byte) 5 :
                resources.put("Regular", R.font.marker_felt);
                break;
            case (byte) 6 :
                resources.put("Regular", R.font.arial_regular);
                break;
            case (byte) 7 :
                resources.put("Regular", R.font.coda_regular);
                break;
            case (byte) 8 :
                resources.put("Regular", R.font.droidserif_regular);
                break;
            case (byte) 9 :
                resources.put("Regular", R.font.marmelad_regular);
                break;
            case (byte) 10 :
                resources.put("Regular", R.font.novasquare_regular);
                break;
            case (byte) 11 :
                resources.put("Regular", R.font.oswald_regular);
                break;
            case (byte) 12 :
                resources.put("Regular", R.font.product_sans);
                break;
            default :
                resources.put("Regular", R.font.roboto_regular);
                break;
        }
        return resources;
    }

    public static void applyFont(Context context, View root, byte fontId) {
        getFontResources(fontId);
        // RichEditor is tested before the other view types so it receives the id itself rather
        // than a loaded Typeface.
        if (root instanceof RichEditor) {
            ((RichEditor) root).setEditorFont(fontId);
        }
        else if (root instanceof TextView) {
            ((TextView) root).setTypeface(loadTypeface(context, fontId));
            ((TextView) root).setPaintFlags(((TextView) root).getPaintFlags() | Paint.SUBPIXEL_TEXT_FLAG);
        }
        else if (root instanceof Button) {
            ((Button) root).setTypeface(loadTypeface(context, fontId));
            ((Button) root).setPaintFlags(((Button) root).getPaintFlags() | Paint.SUBPIXEL_TEXT_FLAG);
        }
        else if (root instanceof ViewGroup) {
            // The recursion reaches every descendant, so one call on a layout root restyles all
            // the text views beneath it.
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                applyFont(context, ((ViewGroup) root).getChildAt(i), fontId);
            }
        }
    }
}
