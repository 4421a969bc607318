/*
 * Wires the colour editor's listeners by hand, then follows one path through them: typing a hex
 * string drives the picker, brightness bar and preview; moving the brightness bar rewrites the
 * preview and the hex text; and moving the opacity bar changes only the preview's alpha.
 */
package com.obdetix.tracerec

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.View
import android.widget.EditText
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The colour editor's listeners keep the hex field, the bars, the picker and the preview in step. */
@RunWith(RobolectricTestRunner::class)
class ColourListenersTest {
    @Test
    fun hexBarsAndPreviewStayInStep() {
        val context: Context = ApplicationProvider.getApplicationContext()
        val hex = EditText(context)
        val picker = ColorPicker(context)
        val value = ValueSeekBar(context).apply { max = 100 }
        val opacity = OpacitySeekBar(context).apply { max = 100 }
        val preview = View(context)
        hex.addTextChangedListener(ColorHexWatcher(hex, value, picker, opacity, preview))
        value.setOnSeekBarChangeListener(BrightnessBarListener(opacity, hex, picker, value, preview))
        opacity.setOnSeekBarChangeListener(OpacityBarListener(preview))
        fun previewColour() = (preview.background as ColorDrawable).color

        // Full-brightness green puts the bar at its max of 100. Writing the hex field back leaves
        // the typed text as it was.
        hex.setText("#00FF00")
        assertEquals(Color.GREEN, picker.currentColor)
        assertEquals(100, value.progress)
        assertEquals(Color.GREEN, previewColour())
        assertEquals("#00FF00", hex.text.toString())

        value.progress = 50
        assertEquals(value.colorWithValue, previewColour())
        // The field holds only the low 24 bits of the preview colour, as six upper-case,
        // zero-padded digits, so alpha is masked off before comparing.
        assertEquals(String.format("#%06X", 0xFFFFFF and previewColour()), hex.text.toString())

        opacity.progress = 50
        // Half of a 100 bar maps to about 127 of alpha's 0–255 range, and the delta of 1 allows
        // rounding either way.
        assertEquals(127.0, preview.background.alpha.toDouble(), 1.0)
    }
}
