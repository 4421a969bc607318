package com.obdetix.tracerec

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.util.AttributeSet
import android.widget.SeekBar

/** Brightness bar: its track runs from black to the chosen colour at full brightness. */
class ValueSeekBar(context: Context, attrs: AttributeSet? = null) : SeekBar(context, attrs) {

    private var gradientColor: Int = Color.WHITE

    /** The gradient's colour with its HSV value set from the current progress. */
    val colorWithValue: Int
        get() {
            val hsv = FloatArray(3)
            Color.colorToHSV(gradientColor, hsv)
            hsv[2] = if (max > 0) progress.toFloat() / max else 0f
            return Color.HSVToColor(hsv)
        }

    fun setColorGradient(color: Int) {
        gradientColor = color
        background = GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, intArrayOf(Color.BLACK, color))
    }
}
