/*
 * Holds thirteen integer constants named after fonts, with consecutive values from 2131296256 to
 * 2131296268, for other code to refer to by name. The private constructor keeps the class from
 * being instantiated.
 */
package com.zenratro.secnotes;

public final class R$font
{
    private R$font()
    {
    }

    public static final int amazone_regular = 2131296256;

    public static final int angelina_regular = 2131296257;

    public static final int arial_regular = 2131296258;

    public static final int coda_regular = 2131296259;

    public static final int droidserif_regular = 2131296260;

    public static final int marker_felt = 2131296261;

    public static final int marmelad_regular = 2131296262;

    public static final int novasquare_regular = 2131296263;

    public static final int oswald_regular = 2131296264;

    public static final int product_sans = 2131296265;

    public static final int roboto_regular = 2131296266;

    public static final int robotoslab_regular = 2131296267;

    public static final int timesnewroman_regular = 2131296268;
}
