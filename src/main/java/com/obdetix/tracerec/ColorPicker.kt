/*
 * Hue strip view: onSizeChanged builds the gradient, onDraw paints it with a marker at the current
 * hue, and a touch turns its x position into a hue, stores it and reports it. setColor moves the
 * marker without calling the listener, so code can sync the strip without an echo.
 */
package com.obdetix.tracerec

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Shader
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View

/** Hue strip: touching it picks a fully saturated, full-brightness colour. */
class ColorPicker(context: Context, attrs: AttributeSet? = null) : View(context, attrs) {

    var currentColor: Int = Color.RED
        private set

    /** Called with the new colour when the user picks one. */
    var onColorChanged: ((Int) -> Unit)? = null

    private val stripPaint = Paint()
    private val markerPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeWidth = 3f * resources.displayMetrics.density
        color = Color.WHITE
    }
    /**
     * Hues 0 to 360 in 60-degree steps; the last stop is red again, which closes the loop.
     */
    private val hueColors = IntArray(7) { Color.HSVToColor(floatArrayOf(it * 60f, 1f, 1f)) }

    fun setColor(color: Int) {
        currentColor = color
        invalidate()
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        stripPaint.shader = LinearGradient(0f, 0f, w.toFloat(), 0f, hueColors, null, Shader.TileMode.CLAMP)
    }

    override fun onDraw(canvas: Canvas) {
        canvas.drawRect(0f, 0f, width.toFloat(), height.toFloat(), stripPaint)
        val hsv = FloatArray(3)
        Color.colorToHSV(currentColor, hsv)
        val x = hsv[0] / 360f * width
        canvas.drawLine(x, 0f, x, height.toFloat(), markerPaint)
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (width == 0) return false
        // Touches outside the strip clamp to its edges. 359.9 keeps a right-edge touch from
        // reading back as hue 0, which would draw the marker at the left. For example, x 150 on
        // width 300 gives about hue 180.
        val hue = (event.x / width).coerceIn(0f, 1f) * 359.9f
        setColor(Color.HSVToColor(floatArrayOf(hue, 1f, 1f)))
        onColorChanged?.invoke(currentColor)
        return true
    }
}
