/*
 * Shows short-lived centred messages and gives Compose elements a springy press effect. The tip
 * functions build a rounded, semi-transparent view in code and host it in a Dialog centred on
 * screen, then post a delayed dismissal to the main looper. The resource-id overload only resolves
 * the string and hands off to the String overload. The large toast puts a padded TextView into a
 * Toast as its custom view, and falls back to a plain text toast if that throws. The squishable
 * modifier keeps a pressed flag that pointer events flip, and animates the scale toward scaleDown
 * while pressed and back to 1 afterwards.
 */
package com.obdetix.tracerec

import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.os.Handler
import android.os.Looper
import android.util.TypedValue
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.spring
import androidx.compose.foundation.indication
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.pointerInput

// 居中提示弹窗
// 实现方式：创建 Dialog，完全由我们控制位置
fun showCustomCenterTip(context: Context, messageResId: Int, durationMillis: Long = 2000) {
    val message = context.getString(messageResId)
    showCustomCenterTip(context, message, durationMillis)
}

fun showCustomCenterTip(context: Context, message: String, durationMillis: Long = 2000) {
    val metrics = context.resources.displayMetrics

    // 创建内容布局
    val layout = LinearLayout(context).apply {
        orientation = LinearLayout.VERTICAL
        gravity = android.view.Gravity.CENTER
        // Padding is converted from dp to pixels with the screen density. At density 2.0, 24dp
        // gives 48px and 18dp gives 36px, truncated by toInt.
        val p = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 24f, metrics).toInt()
        val pv = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 18f, metrics).toInt()
        setPadding(p, pv, p, pv)

        // 圆角背景
        val drawable = android.graphics.drawable.GradientDrawable().apply {
            shape = android.graphics.drawable.GradientDrawable.RECTANGLE
            setColor(Color.parseColor("#CC000000")) // 80% 透明黑色
            cornerRadius = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12f, metrics)
        }
        background = drawable
    }

    val textView = TextView(context).apply {
        text = message
        setTextColor(Color.WHITE)
        setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f)
        gravity = android.view.Gravity.CENTER
        // 限制最大宽度
        val maxW = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 260f, metrics).toInt()
        // Caps the text width so long messages wrap onto several lines instead of widening the
        // bubble. At density 3.0, 260dp is 780px.
        maxWidth = maxW
    }

    layout.addView(textView, LinearLayout.LayoutParams(
        LinearLayout.LayoutParams.WRAP_CONTENT,
        LinearLayout.LayoutParams.WRAP_CONTENT
    ))

    // 创建 Dialog
    val dialog = Dialog(context).apply {
        setContentView(layout)
        // Being cancelable lets the back key close the tip before the timer fires.
        setCancelable(true)

        // Window can be null, and then the styling is skipped.
        window?.let { window ->
            // 设置背景透明
            window.setBackgroundDrawableResource(android.R.color.transparent)

            // 设置窗口属性
            val params = window.attributes?.apply {
                gravity = android.view.Gravity.CENTER
            }
            // Assigning the attributes back to the window is what applies the changed gravity.
            window.attributes = params
        }
    }

    dialog.show()

    // 定时关闭
    Handler(Looper.getMainLooper()).postDelayed({
        // Skips the dismissal when the user already cancelled the tip.
        if (dialog.isShowing) {
            dialog.dismiss()
        }
    }, durationMillis)
}

// 居中显示的大号 Toast
fun Context.showLargeToast(message: String, duration: Int = Toast.LENGTH_LONG) {
    // The whole custom build is inside the try, so a failure while creating or showing the custom
    // toast ends in the plain toast.
    try {
        // 自定义的文本视图
        val textView = TextView(this).apply {
            text = message
            textSize = 18f
            setTextColor(Color.WHITE)
            gravity = android.view.Gravity.CENTER
            // These paddings are raw pixels, not dp, so the bubble shrinks on denser screens.
            setPadding(40, 30, 40, 30)
            // 半透明黑色背景
            setBackgroundColor(Color.parseColor("#CC000000"))
        }

        val layout = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(12, 12, 12, 12)
            addView(textView)
        }

        val toast = Toast(this).apply {
            view = layout
            setDuration(duration)
            // Centre gravity with zero offsets moves the toast from its default position to the
            // middle of the screen.
            setGravity(android.view.Gravity.CENTER, 0, 0)
        }
        toast.show()
    } catch (e: Exception) {
        e.printStackTrace()
        // 降级使用系统标准 Toast
        Toast.makeText(this, message, duration).show()
    }
}

@Composable
fun Modifier.squishable(
    enabled: Boolean = true,
    scaleDown: Float = 0.95f
): Modifier {
    // Remembered per call site, so each element using the modifier has its own pressed state
    // across recompositions.
    var isPressed by remember { mutableStateOf(false) }

    // 1. 定义动画效果：像果冻一样有弹性
    val scale by animateFloatAsState(
        targetValue = if (isPressed && enabled) scaleDown else 1f,
        animationSpec = spring(
            dampingRatio = 0.5f, // 0.5 表示弹性明显，带回弹感
            stiffness = 1500f    // 1500 表示回弹速度非常快
        ),
        label = "squish_scale"
    )

    // 2. 交互源：配合 indication = null 屏蔽默认的点击效果
    val interactionSource = remember { MutableInteractionSource() }

    return this
        .graphicsLayer {
            scaleX = scale
            scaleY = scale
        }
        // indication = null 意味着“屏蔽默认的灰色波纹”
        .indication(interactionSource, null)
        .pointerInput(enabled) {
            // Keying pointerInput on enabled restarts this block whenever enabled changes. When
            // disabled, the block returns at once and events are not watched, while the scale
            // target stays 1 because of the enabled check above.
            if (enabled) {
                // 底层手势协程：接管所有触摸事件
                awaitPointerEventScope {
                    // The loop ends only when the coroutine is cancelled, for example when the key
                    // changes or the element leaves composition.
                    while (true) {
                        // 监听手指的按下、移动、抬起、离开
                        val event = awaitPointerEvent()
                        // Move and other event types match no branch, so the pressed state holds
                        // while a finger drags. Events are only read, never consumed.
                        when (event.type) {
                            // 仅仅当手指按下的时候：变扁！
                            PointerEventType.Press -> {
                                isPressed = true
                            }
                            // 仅仅当手指抬起、或者手指按着拖出了按钮外的时候：会弹回去！
                            PointerEventType.Release,
                            PointerEventType.Exit -> {
                                isPressed = false
                            }
                        }
                    }
                }
            }
        }
}
