/*
 * Draws the overlay's record button in Compose, turns taps into start or stop callbacks and turns
 * drags into window moves. The shape, colour and spoken label all come from the recording and
 * paused flags the caller passes in. A drag edits the view's window layout params in place, copies
 * the new spot into FloatingWidgetController, then asks the window manager to relayout.
 */
package com.obdetix.tracerec

import android.view.WindowManager
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp

/**
 * The round floating button: a red dot starts a recording; while recording a square stops it
 * (amber while paused). Dragging moves the overlay window and keeps its spot in
 * FloatingWidgetController.savedX/savedY, which the controller reapplies from the top-left corner.
 */
@Composable
fun CircularFloatingWidgetContent(
    isRecordingState: Boolean,
    isPausedState: Boolean,
    controlsOpacity: Float,
    onStartRecording: () -> Unit,
    onStopRecording: () -> Unit,
    windowManager: WindowManager?,
    floatingView: ComposeView?
) {
    // Screen readers hear the action a tap will take, which matches the click handler below.
    val label = stringResource(if (isRecordingState) R.string.record_stop else R.string.record_start)
    Box(
        modifier = Modifier
            .size(56.dp)
            .alpha(controlsOpacity)
            .pointerInput(Unit) {
                // Each drag event carries the change since the previous one, so adding it moves
                // the window step by step. For example, x 100 with a drag of +12.6 becomes 112,
                // because toInt drops the fraction.
                detectDragGestures { change, dragAmount ->
                    change.consume()
                    // Ends this event with no move when there is no view or its params are not
                    // window params.
                    val params = floatingView?.layoutParams as? WindowManager.LayoutParams ?: return@detectDragGestures
                    params.x += dragAmount.x.toInt()
                    params.y += dragAmount.y.toInt()
                    FloatingWidgetController.savedX = params.x
                    FloatingWidgetController.savedY = params.y
                    windowManager?.updateViewLayout(floatingView, params)
                }
            }
            .clip(CircleShape)
            .background(Color.DarkGray)
            .clickable { if (isRecordingState) onStopRecording() else onStartRecording() }
            .semantics { contentDescription = label },
        contentAlignment = Alignment.Center
    ) {
        // Paused wins over recording: amber rounded square when paused, white rounded square while
        // recording, red circle when idle.
        Box(
            modifier = Modifier
                .size(22.dp)
                .background(
                    color = if (isPausedState) Color(0xFFFFC107) else if (isRecordingState) Color.White else Color.Red,
                    shape = if (isRecordingState) RoundedCornerShape(3.dp) else CircleShape
                )
        )
    }
}
