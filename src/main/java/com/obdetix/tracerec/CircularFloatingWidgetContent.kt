package com.obdetix.tracerec

import android.view.WindowManager
import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.ComposeView

/** First version of the floating controls; its own issue completes it. */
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
}
