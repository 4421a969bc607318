/*
 * Shows a dialog as soon as the activity is created, asking whether to keep recording the screen.
 * Continue starts MainActivity with its start-recording action and a resume flag set to true.
 * Either button finishes this activity, and the dialog cannot be dismissed any other way.
 */
package com.obdetix.tracerec

import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity

/**
 * 询问用户是否继续录屏的对话框 Activity。
 * - 继续：带恢复标记拉起 MainActivity 并开始录制。
 * - 取消：直接关闭。
 */
class ResumeDialogActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        AlertDialog.Builder(this)
            .setTitle(getString(R.string.dialog_screen_record_title))
            .setMessage(getString(R.string.dialog_screen_record_message))
            .setPositiveButton(getString(R.string.dialog_btn_continue_record)) { _, _ ->
                // 点击继续：拉起 MainActivity 开始录制
                val restartIntent = Intent(this, MainActivity::class.java).apply {
                    action = MainActivity.ACTION_ACTIVITY_START_RECORDING
                    putExtra("extra_from_screen_off_resume", true)
                    // SINGLE_TOP hands the intent to a MainActivity already on top of its task
                    // instead of stacking a second copy.
                    addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP)
                }
                startActivity(restartIntent)
                // Finishing right after the launch keeps this dialog-only activity from staying
                // behind MainActivity.
                finish()
            }
            .setNegativeButton(getString(R.string.action_cancel)) { _, _ ->
                finish()
            }
            .setCancelable(false) // 只能通过按钮关闭
            .show()
    }
}
