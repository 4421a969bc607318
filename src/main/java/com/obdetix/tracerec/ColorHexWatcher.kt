/*
 * Parses user-typed hex text and spreads the color to the brightness bar, color picker, opacity
 * bar and preview box. Edits made while the field's tag is set are ignored.
 */
package com.obdetix.tracerec

import android.graphics.Color
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.EditText

class ColorHexWatcher(
    private val colorHex: EditText,
    private val brightnessSeekBar: ValueSeekBar,
    private val colorPicker: ColorPicker,
    private val opacitySeekBar: OpacitySeekBar,
    private val colorPreviewBox: View
) : TextWatcher {
    override fun beforeTextChanged(str: CharSequence, start: Int, count: Int, after: Int) {}
    override fun onTextChanged(str: CharSequence, start: Int, count: Int, after: Int) {
        if (colorHex.tag == null) {
            try {
                // Partial or malformed text makes parseColor throw, and the catch ignores it, so
                // nothing changes until the text parses.
                val parsedColor = Color.parseColor(str.toString().uppercase())
                val hsvArray = FloatArray(3)
                Color.colorToHSV(parsedColor, hsvArray)

                // The HSV value becomes the bar position, and full value gives the picker the pure
                // hue: value 0.5 with max 100 puts the bar at 50.
                val brightnessVal = hsvArray[2]
                hsvArray[2] = 1f
                val pureColor = Color.HSVToColor(hsvArray)

                brightnessSeekBar.setColorGradient(pureColor)
                brightnessSeekBar.setProgress((brightnessVal * brightnessSeekBar.max).toInt())
                colorPicker.setColor(pureColor)
                opacitySeekBar.setColorChosen(parsedColor)
                colorPreviewBox.setBackgroundColor(parsedColor)
            } catch (_: Exception) {}
        }
    }
    override fun afterTextChanged(editable: Editable) {}
}
