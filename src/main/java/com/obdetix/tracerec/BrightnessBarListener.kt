/*
 * Reacts to the brightness bar. It passes the bar's fraction to the opacity bar, then sends the
 * bar's resulting color to the opacity bar, the preview box and the hex field.
 */
package com.obdetix.tracerec

import android.view.View
import android.widget.EditText
import android.widget.SeekBar

class BrightnessBarListener(
    private val opacitySeekBar: OpacitySeekBar,
    private val colorHex: EditText,
    private val colorPicker: ColorPicker,
    private val brightnessSeekBar: ValueSeekBar,
    private val colorPreviewBox: View
) : SeekBar.OnSeekBarChangeListener {
    override fun onProgressChanged(brightnessBar: SeekBar?, progress: Int, fromUser: Boolean) {
        val brightnessScale = progress.toFloat() / brightnessBar!!.max.toFloat()
        opacitySeekBar.setValueChosen(brightnessScale)

        val modifiedColor = brightnessSeekBar.colorWithValue
        // Masking with 0xFFFFFF drops the alpha byte, so 0x80FF8800 becomes "#FF8800".
        val nextHex = String.format("#%06X", 0xFFFFFF and modifiedColor)
        opacitySeekBar.setColorChosen(modifiedColor)
        colorPreviewBox.setBackgroundColor(modifiedColor)

        // The non-null tag makes ColorHexWatcher skip this programmatic edit. The tag is cleared
        // right after.
        colorHex.tag = "set"
        colorHex.setText(nextHex)
        colorHex.tag = null
    }
    override fun onStartTrackingTouch(seekbar: SeekBar?) {}
    override fun onStopTrackingTouch(seekbar: SeekBar?) {}
}
