/*
 * Horizontal strip, inflated from a layout, showing a meter message and an underlined get-access
 * button. Its background and text colours are fixed at construction. The text properties and the
 * click setter delegate to the inflated child views.
 */
package fi.selbenix.maggio.library.news.paywall

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Paint
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import fi.selbenix.maggio.library.standalone.R

@SuppressLint("ViewConstructor")
class PaywallMeterStripView(context: Context, backgroundColor: Int, textColor: Int) : LinearLayout(context) {
    private val textView: TextView
    private val getAccessButton: Button

    var text: CharSequence?
        get() = textView.text
        set(value) {
            textView.text = value
        }

    var getAccessText: CharSequence?
        get() = getAccessButton.text
        set(value) {
            getAccessButton.text = value
        }

    fun setOnGetAccessClickListener(listener: OnClickListener) {
        getAccessButton.setOnClickListener(listener)
    }

    init {
        inflate(context, R.layout.m_paywall_meter_strip, this)
        val stripContainer = findViewById<LinearLayout>(R.id.m_paywall_meter_strip)
        textView = findViewById(R.id.m_paywall_meter_strip_text)
        getAccessButton = findViewById(R.id.m_paywall_meter_strip_button)
        val separatorView = findViewById<View>(R.id.m_paywall_meter_separator)
        // The separator takes the text colour, so it matches the label and the button.
        separatorView.setBackgroundColor(textColor)
        stripContainer.setBackgroundColor(backgroundColor)
        textView.setTextColor(textColor)
        getAccessButton.setTextColor(textColor)
        // OR-ing in the underline flag keeps the paint flags already set.
        getAccessButton.paintFlags = getAccessButton.paintFlags or Paint.UNDERLINE_TEXT_FLAG
    }
}
