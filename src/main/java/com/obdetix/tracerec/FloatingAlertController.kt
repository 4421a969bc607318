/*
 * Shows one centered overlay capsule holding a hint text and a close button, and removes it again.
 * showRingingAlert claims the slot under a lock, then builds and adds the view on the main thread.
 * hideRingingAlert also posts its removal to the main thread. alertView and isShowing are the
 * shared state: while a show is pending or visible, further show calls do nothing until a hide or
 * a failed add clears them. TYPE_APPLICATION_OVERLAY windows need the overlay permission, and a
 * failed add resets the state.
 */
package com.obdetix.tracerec

import android.content.Context
import android.graphics.Color
import android.graphics.PixelFormat
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.View
import android.view.WindowManager
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView

/**
 * 响铃时显示的置顶悬浮提示 UI
 */
class FloatingAlertController(private val context: Context) {

    /**
     * Fetched once and used for both adding and removing the overlay window.
     */
    private val windowManager = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
    private var alertView: View? = null
    /**
     * True from the moment a show is accepted until a hide runs or the add fails.
     */
    private var isShowing = false

    fun showRingingAlert(onStopClick: () -> Unit) {
        // The check and the set happen together under the lock, so two callers at once cannot both
        // pass and queue two overlays.
        synchronized(this) {
            if (isShowing || alertView != null) return
            isShowing = true
        }

        // All view and window work runs on the main looper, so this method may be called from any
        // thread.
        Handler(Looper.getMainLooper()).post {
            // If a view is already attached when this post runs, nothing new is added and the
            // accepted flag is released.
            if (alertView != null) {
                isShowing = false
                return@post
            }

            val density = context.resources.displayMetrics.density
            
            // FLAG_NOT_TOUCH_MODAL lets touches outside the capsule reach windows behind it.
            // FLAG_KEEP_SCREEN_ON holds the screen on while it shows.
            val params = WindowManager.LayoutParams(
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL or
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
                PixelFormat.TRANSLUCENT
            )

            params.gravity = Gravity.CENTER
            params.x = 0
            params.y = 0

            // 最外层包装胶囊背景
            val rootLayout = LinearLayout(context).apply {
                orientation = LinearLayout.HORIZONTAL
                gravity = Gravity.CENTER_VERTICAL
                // Sizes are written in dp and multiplied by density; for example, 18 dp at density
                // 3.0 is 54 px.
                setPadding((18 * density).toInt(), (14 * density).toInt(), (18 * density).toInt(), (14 * density).toInt())
                
                val roundBg = GradientDrawable().apply {
                    shape = GradientDrawable.RECTANGLE
                    cornerRadius = 28f * density
                    setColor(Color.parseColor("#CC1F1F1F")) // 半透明深色
                    setStroke((2 * density).toInt(), Color.parseColor("#FF5252")) // 鲜红色边框描边
                }
                background = roundBg
            }

            // 文本描述标签
            val label = TextView(context).apply {
                text = context.getString(R.string.alert_order_received_hint)
                setTextColor(Color.WHITE)
                textSize = 15f
                setTypeface(null, Typeface.BOLD)
                setPadding(0, 0, (16 * density).toInt(), 0)
            }

            // 关闭并停止响铃按钮
            val btn = Button(context).apply {
                text = context.getString(R.string.alert_btn_close)
                setTextColor(Color.WHITE)
                textSize = 13f
                setTypeface(null, Typeface.BOLD)
                val btnBg = GradientDrawable().apply {
                    shape = GradientDrawable.RECTANGLE
                    cornerRadius = 18f * density
                    setColor(Color.parseColor("#FF3B30")) // 纯色警示红
                }
                background = btnBg
                setPadding((14 * density).toInt(), (6 * density).toInt(), (14 * density).toInt(), (6 * density).toInt())
                
                // The caller's stop callback runs first; the removal is then posted and runs after
                // this click handler returns.
                setOnClickListener {
                    // 1. 通知调用方停止
                    onStopClick()
                    // 2. 卸载此胶囊通知 UI
                    hideRingingAlert()
                }
            }

            rootLayout.addView(label)
            rootLayout.addView(btn)

            // The reference is stored before addView so that the catch can undo it if the add
            // fails.
            alertView = rootLayout

            try {
                windowManager.addView(rootLayout, params)
            } catch (e: Exception) {
                e.printStackTrace()
                // Clearing both fields on failure lets a later showRingingAlert try again.
                alertView = null
                isShowing = false
            }
        }
    }

    fun hideRingingAlert() {
        // Posts run in call order, so a hide issued right after a show runs after that show's view
        // is added, and removes it.
        Handler(Looper.getMainLooper()).post {
            isShowing = false
            val view = alertView
            if (view != null) {
                try {
                    // removeView may throw if the view is not attached; the error is printed and
                    // the reference dropped anyway.
                    windowManager.removeView(view)
                } catch (e: Exception) {
                    e.printStackTrace()
                }
                alertView = null
            }
        }
    }
}
