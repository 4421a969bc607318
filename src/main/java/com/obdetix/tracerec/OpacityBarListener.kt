/*
 * Maps opacity bar progress to the preview background's alpha, 0 to 255. For example, progress 50
 * of 100 gives 255 × 0.5 = 127.5, truncated to 127.
 */
package com.obdetix.tracerec

import android.view.View
import android.widget.SeekBar

class OpacityBarListener(
    private val colorPreviewBox: View) : SeekBar.OnSeekBarChangeListener {
    override fun onProgressChanged(opacityBar: SeekBar?, progress: Int, fromUser: Boolean) {
        colorPreviewBox.background.alpha = (255f * (progress.toFloat() / opacityBar!!.max.toFloat())).toInt()
    }
    override fun onStartTrackingTouch(seekbar: SeekBar?) {}
    override fun onStopTrackingTouch(seekbar: SeekBar?) {}
}
