/*
 * Maps the four alignment values, read from JSON as lowercase names, onto Android Layout settings
 * and onto a TextSide. Justified text gets normal alignment plus inter-word justification.
 */
package fi.selbenix.common.appconfig.n3k

import android.text.Layout
import com.google.gson.annotations.SerializedName

enum class TextAlignment {
    @SerializedName("left")
    LEFT,

    @SerializedName("center")
    CENTER,

    @SerializedName("right")
    RIGHT,

    @SerializedName("justified")
    JUSTIFIED;

    /**
     * Only JUSTIFIED turns on inter-word spacing; the other three leave justification off and rely
     * on alignment alone.
     */
    fun getJustificationMode(): Int = when (this) {
        LEFT -> Layout.JUSTIFICATION_MODE_NONE
        CENTER -> Layout.JUSTIFICATION_MODE_NONE
        RIGHT -> Layout.JUSTIFICATION_MODE_NONE
        JUSTIFIED -> Layout.JUSTIFICATION_MODE_INTER_WORD
    }

    /**
     * ALIGN_NORMAL and ALIGN_OPPOSITE follow paragraph direction, so LEFT and RIGHT swap sides in
     * right-to-left text.
     */
    fun getLayoutAlignment(): Layout.Alignment = when (this) {
        LEFT -> Layout.Alignment.ALIGN_NORMAL
        CENTER -> Layout.Alignment.ALIGN_CENTER
        RIGHT -> Layout.Alignment.ALIGN_OPPOSITE
        JUSTIFIED -> Layout.Alignment.ALIGN_NORMAL
    }

    val side: TextSide
        get() = when (this) {
            LEFT -> TextSide.LEFT
            CENTER -> TextSide.CENTER
            RIGHT -> TextSide.RIGHT
            // JUSTIFIED reports CENTER here, unlike getLayoutAlignment, which treats it as LEFT.
            JUSTIFIED -> TextSide.CENTER
        }
}
