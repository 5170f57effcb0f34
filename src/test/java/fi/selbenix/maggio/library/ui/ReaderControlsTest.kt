/*
 * Inflates the reader's top bar, spread buttons and thumbnail grid into one dark row, draws it
 * with Robolectric's native graphics into a PNG under target/screens, and checks that every
 * ImageButton in it has a content description. It then draws a contents entry three times and
 * compares one pixel across its normal, pressed and selected states. Drawing always measures and
 * lays out a view at an exact size first, so pixels are real under native graphics mode.
 */
package fi.selbenix.maggio.library.ui

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.LinearLayout
import fi.selbenix.editions.databinding.MaggioTocEntryBinding
import fi.selbenix.editions.databinding.SpreadButtonsBinding
import fi.selbenix.editions.databinding.ThumbnailGridFragmentBinding
import fi.selbenix.maggio.library.standalone.databinding.MArticlesTopBarContentBinding
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode

/** The reader bars' image buttons each have a word for screen readers, and a contents entry shows when it is pressed or selected. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ReaderControlsTest {
    private val inflater = LayoutInflater.from(RuntimeEnvironment.getApplication())

    /**
     * Measures and lays out at exactly width by height, then draws into a new ARGB_8888 bitmap of
     * the same size.
     */
    private fun draw(view: View, width: Int, height: Int): Bitmap {
        view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY))
        view.layout(0, 0, width, height)
        return Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).also { view.draw(Canvas(it)) }
    }

    @Test fun barButtonsHaveWordsAndTocEntriesShowTheirState() {
        // The back button is made visible so it appears in the picture.
        val articles = MArticlesTopBarContentBinding.inflate(inflater).also { it.mArticlesTopScrollBarBackButton.visibility = View.VISIBLE }.root
        val bars = LinearLayout(RuntimeEnvironment.getApplication()).apply {
            setBackgroundColor(Color.rgb(0x20, 0x20, 0x20))
            // Widths 120 + 360 + 120 add up to the 600 pixels the row is drawn at.
            addView(SpreadButtonsBinding.inflate(inflater).root, 120, ViewGroup.LayoutParams.WRAP_CONTENT)
            addView(articles, 360, ViewGroup.LayoutParams.WRAP_CONTENT)
            addView(ThumbnailGridFragmentBinding.inflate(inflater).root, 120, 120)
        }
        val picture = draw(bars, 600, 120)
        File("target/screens").mkdirs()
        // Writes the row as a lossless PNG for viewing after the run; no assertion reads it.
        File("target/screens/reader-bars.png").outputStream().use { picture.compress(Bitmap.CompressFormat.PNG, 100, it) }
        // Collects the view and all its descendants with no visibility filter, so hidden buttons
        // are counted too.
        fun descendants(view: View): List<View> = listOf(view) + ((view as? ViewGroup)?.let { group -> (0 until group.childCount).flatMap { descendants(group.getChildAt(it)) } } ?: emptyList())
        val buttons = descendants(bars).filterIsInstance<ImageButton>()
        // Five ImageButtons are expected across the three inflated layouts.
        assertEquals(5, buttons.size)
        // The failure message is the button's resource entry name, naming the button without a
        // description.
        buttons.forEach { assertFalse(resourceName(it), it.contentDescription.isNullOrBlank()) }

        val entry = MaggioTocEntryBinding.inflate(inflater).root
        // (50, 20) is the centre of the 100 by 40 drawing.
        val normal = draw(entry, 100, 40).getPixel(50, 20)
        entry.isPressed = true
        val pressed = draw(entry, 100, 40).getPixel(50, 20)
        // Pressed is cleared first so the third drawing shows the selected state alone.
        entry.isPressed = false
        entry.isSelected = true
        val selected = draw(entry, 100, 40).getPixel(50, 20)
        // Three distinct colours mean each state draws differently.
        assertEquals(3, setOf(normal, pressed, selected).size)
    }

    private fun resourceName(view: View) = view.resources.getResourceEntryName(view.id)
}
