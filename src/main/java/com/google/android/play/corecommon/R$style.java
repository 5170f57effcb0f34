/*
 * Holds the integer resource ID of the transparent Play Core theme.
 */
package com.google.android.play.corecommon;

public final class R$style {
    public static int Theme_PlayCore_Transparent = 2131886770;

    private R$style() {
    }
}
