package com.obdetix.tracerec

import android.graphics.Color
import android.content.Context
import android.graphics.drawable.GradientDrawable
import android.util.AttributeSet
import android.widget.SeekBar

/** Opacity bar: its track runs from transparent to the chosen colour. */
class OpacitySeekBar(context: Context, attrs: AttributeSet? = null) : SeekBar(context, attrs) {

    private var chosenColor: Int = Color.WHITE

    fun setColorChosen(color: Int) {
        chosenColor = color
        updateGradient()
    }

    /** Sets the HSV value (brightness, 0..1) of the chosen colour. */
    fun setValueChosen(value: Float) {
        val hsv = FloatArray(3)
        Color.colorToHSV(chosenColor, hsv)
        hsv[2] = value
        chosenColor = Color.HSVToColor(hsv)
        updateGradient()
    }

    private fun updateGradient() {
        background = GradientDrawable(
            GradientDrawable.Orientation.LEFT_RIGHT,
            intArrayOf(chosenColor and 0x00FFFFFF, chosenColor or 0xFF000000.toInt())
        )
    }
}
