package com.obdetix.tracerec

import android.content.Context
import android.view.WindowManager
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shadow
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.os.ConfigurationCompat
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

@Composable
fun WatermarkWidgetContent(
    context: Context,
    watermarkManager: WatermarkManager,
    windowManager: WindowManager?,
    composeView: ComposeView?,
    isShowingCheck: () -> Boolean
) {
    var showSaveDialog by remember { mutableStateOf(false) }
    // This placeholder stays until the first showing tick replaces it.
    var watermarkText by remember { mutableStateOf(context.getString(R.string.watermark_default_loading)) }

    // 通过协程每秒轮询显示状态，显示时启动定位并刷新水印文本，否则停止定位
    LaunchedEffect(Unit) {
        // Start runs on every one-second tick while showing, not just when showing begins, so
        // location start and stop must tolerate repeated calls.
        while (isActive) {
            val showing = isShowingCheck()
            if (showing) {
                watermarkManager.startLocationUpdates()
                // The text is refreshed only while showing; when hidden, the last text is kept.
                watermarkText = watermarkManager.getFormattedWatermarkText()
            } else {
                watermarkManager.stopLocationUpdates()
            }
            delay(1000)
        }
    }

    // The first line is the date and the second is the address; a missing second line leaves the
    // address empty, and any further lines are ignored.
    val parts = watermarkText.split("\n")
    val dateText = if (parts.isNotEmpty()) parts[0] else ""
    val addressText = if (parts.size > 1) parts[1] else ""

    Row(
        modifier = Modifier
            .padding(8.dp)
            .pointerInput(Unit) {
                // Every drag end opens the save prompt, even after a tiny move; cancelling keeps
                // the new spot for this session without persisting it.
                detectDragGestures(
                    onDragStart = {},
                    onDragEnd = {
                        showSaveDialog = true
                    },
                    onDrag = { change, dragAmount ->
                        change.consume()
                        if (composeView != null) {
                            val params = composeView.layoutParams as? WindowManager.LayoutParams
                            if (params != null && windowManager != null) {
                                params.x += dragAmount.x.toInt()
                                // Y is subtracted while x is added, so dragging down lowers
                                // params.y; this window's y offset grows upward. toInt() truncates
                                // each event, so a 0.7 px step moves nothing.
                                params.y -= dragAmount.y.toInt()
                                // The position is recorded on every drag event, so the save
                                // dialog's confirm button always persists the latest spot even if
                                // the layout update below fails.
                                VideoOverlayController.savedX = params.x
                                VideoOverlayController.savedY = params.y
                                // updateViewLayout throws if the view is not attached to this
                                // window manager; the failure is logged and dragging goes on.
                                try {
                                    windowManager.updateViewLayout(composeView, params)
                                } catch (e: Exception) {
                                    e.printStackTrace()
                                }
                            }
                        }
                    }
                )
            },
        verticalAlignment = Alignment.CenterVertically, // 全局垂直居中对齐
        horizontalArrangement = Arrangement.Start
    ) {
        // 1. 左侧品牌标识 (Trace Rec) 居中
        val currentLocale = ConfigurationCompat.getLocales(LocalConfiguration.current)[0]
        // A missing locale makes this comparison false, so the English brand is shown.
        val brandText = if (currentLocale?.language.equals("zh", ignoreCase = true)) {
            "迹\n录"
        } else {
            "Trace\nR e c"
        }
        
        Text(
            text = brandText,
            color = Color.White.copy(alpha = 0.5f),
            fontSize = 18.sp,
            lineHeight = 19.sp,
            fontWeight = FontWeight.Bold,
            style = TextStyle(
                shadow = Shadow(
                    color = Color(0xFF7F7F7F).copy(alpha = 0.5f), // 半透明灰色阴影
                    offset = Offset(1f, 1f),
                    blurRadius = 4f
                )
            ),
            modifier = Modifier.padding(start = 0.dp, top = 0.dp, end = 8.dp, bottom = 0.dp)
        )

        // 2. 金色竖线
        Box(
            modifier = Modifier
                .width(3.dp)
                .height(40.dp)
                .background(Color(0xFFFFCC00).copy(alpha = 0.25f), RoundedCornerShape(1.5.dp))
        )

        Spacer(modifier = Modifier.width(8.dp))

        // 3. 右侧日期与地址左对齐
        Column(
            horizontalAlignment = Alignment.Start,
            verticalArrangement = Arrangement.Top
        ) {
            Text(
                text = dateText,
                color = Color.White.copy(alpha = 0.5f),
                fontSize = 15.sp,
                fontWeight = FontWeight.Medium,
                style = TextStyle(
                    shadow = Shadow(
                        color = Color(0xFF7F7F7F).copy(alpha = 0.5f), // 半透明灰色阴影
                        offset = Offset(0.5f, 0.5f),
                        blurRadius = 4f
                    )
                )
            )
            Text(
                text = addressText,
                color = Color.White.copy(alpha = 0.5f),
                fontSize = 15.sp,
                fontWeight = FontWeight.Medium,
                style = TextStyle(
                    shadow = Shadow(
                        color = Color(0xFF7F7F7F).copy(alpha = 0.5f), // 半透明灰色阴影
                        offset = Offset(0.5f, 0.5f),
                        blurRadius = 4f
                    )
                )
            )
        }
    }

    // 拖拽停止后弹窗
    if (showSaveDialog) {
        AlertDialog(
            onDismissRequest = { showSaveDialog = false },
            title = { Text(context.getString(R.string.dialog_save_position_title)) },
            text = { Text(context.getString(R.string.dialog_save_position_message)) },
            confirmButton = {
                TextButton(onClick = {
                    val prefs = context.getSharedPreferences("CaptureCapPreferences", Context.MODE_PRIVATE)
                    prefs.edit()
                        .putInt("watermark_pos_x", VideoOverlayController.savedX)
                        .putInt("watermark_pos_y", VideoOverlayController.savedY)
                        .apply()
                    showSaveDialog = false
                }) {
                    Text(context.getString(R.string.dialog_ok))
                }
            },
            dismissButton = {
                TextButton(onClick = { showSaveDialog = false }) {
                    Text(context.getString(R.string.action_cancel))
                }
            }
        )
    }
}
