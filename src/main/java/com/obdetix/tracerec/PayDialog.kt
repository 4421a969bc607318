/*
 * Shows a payment dialog that loads one of two payment QR images from the network, displays this
 * device's machine code and lets the user copy it. Switching the radio group reloads the image
 * into the same ImageView, and that ImageView's current bitmap is shared by the long-press scanner
 * and the save button. Long press decodes the shown image with ML Kit and opens, hands off or
 * copies the scanned text. Every handler is attached after the dialog is shown, and all of them
 * capture the same context and views.
 */
package com.obdetix.tracerec

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.provider.MediaStore
import android.view.LayoutInflater
import android.widget.ImageView
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.google.mlkit.vision.barcode.BarcodeScanning
import com.google.mlkit.vision.common.InputImage

/**
 * 显示支付对话框（从网络加载微信/支付宝二维码图片）
 */
fun showPayDialogWithWebQr(context: Context) {
    val dialogBuilder = AlertDialog.Builder(context)
    val inflater = LayoutInflater.from(context)
    // Inflated with a null parent, so the root layout params in the XML are ignored. The view is
    // kept so its children can be looked up directly.
    val dialogView = inflater.inflate(R.layout.dialog_pay_qrcode, null)
    dialogBuilder.setView(dialogView)
    val dialog = dialogBuilder.create()
    dialog.show()

    // 控件绑定
    val ivQrCode = dialogView.findViewById<ImageView>(R.id.ivQrCode)
    val btnSave = dialogView.findViewById<android.widget.Button>(R.id.btnSaveImage)
    val btnInput = dialogView.findViewById<android.widget.Button>(R.id.btnInputLicense)
    val tvMachineCode = dialogView.findViewById<TextView>(R.id.tvMachineCode)
    val tvCopyLink = dialogView.findViewById<TextView>(R.id.tvCopyLink)
    val rgPayType = dialogView.findViewById<RadioGroup>(R.id.rgPayType)
    val rbAlipay = dialogView.findViewById<RadioButton>(R.id.rbAlipay)

    // 显示机器码
    val machineCode = MachineCodeUtils.getMachineCode(context)
    // A null machine code shows the prefix with an empty value.
    tvMachineCode.text = context.getString(R.string.machine_code_prefix, machineCode ?: "")

    // 图片错误占位图
    val wechatPlaceholder = R.drawable.wechatpay_69_3   // 使用项目内的图片
    val alipayPlaceholder = R.drawable.alipay_69_3      // 使用项目内的图片

    // 加载初始二维码（微信）
    loadQrImage(context, ivQrCode, "https://www.payhost.example/PayCode/wechatpay_69_3.jpg", wechatPlaceholder)

    // 切换二维码
    rgPayType.setOnCheckedChangeListener { _, checkedId ->
        try {
            // Any other checked id is ignored and leaves the current image in place.
            when (checkedId) {
                R.id.rbWeChat -> loadQrImage(context, ivQrCode, "https://www.payhost.example/PayCode/wechatpay_69_3.jpg", wechatPlaceholder)
                R.id.rbAlipay -> loadQrImage(context, ivQrCode, "https://www.payhost.example/PayCode/alipay_69_3.jpg", alipayPlaceholder)
            }
        } catch (e: Exception) {
            e.printStackTrace()
            Toast.makeText(context, context.getString(R.string.toast_switch_pay_type_error, e.message ?: ""), Toast.LENGTH_SHORT).show()
        }
    }

    // 复制机器码
    fun copyMachineCode() {
        val cm = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        val clip = ClipData.newPlainText(context.getString(R.string.clipboard_label_machine_code), machineCode)
        cm.setPrimaryClip(clip)
        Toast.makeText(context, context.getString(R.string.toast_machine_code_copied), Toast.LENGTH_SHORT).show()
    }
    tvCopyLink.setOnClickListener { copyMachineCode() }
    tvMachineCode.setOnClickListener { copyMachineCode() }

    // 长按二维码：使用 ML Kit 识别并打开链接
    ivQrCode.setOnLongClickListener {
        // The scan runs only if the view holds a BitmapDrawable. Otherwise the long press does
        // nothing, but it is still consumed.
        val drawable = ivQrCode.drawable
        if (drawable is BitmapDrawable) {
            val bitmap = drawable.bitmap
            // Rotation 0 because the bitmap is already upright as displayed.
            val image = InputImage.fromBitmap(bitmap, 0)
            val scanner = BarcodeScanning.getClient()

            // The scan is asynchronous. These listeners run later, after the long-press handler
            // has already returned true.
            scanner.process(image)
                .addOnSuccessListener { barcodes ->
                    if (barcodes.isNotEmpty()) {
                        // Only the first detected code is used. A null or empty raw value ends
                        // silently with no toast.
                        val raw = barcodes[0].rawValue
                        if (raw.isNullOrEmpty()) return@addOnSuccessListener
                        try {
                            when {
                                raw.startsWith("http://") || raw.startsWith("https://") -> {
                                    val intent = Intent(Intent.ACTION_VIEW, Uri.parse(raw))
                                    context.startActivity(intent)
                                }
                                else -> {
                                    try {
                                        when {
                                            raw.startsWith("wxp://") -> {
                                                try {
                                                    val wechatIntent = Intent(Intent.ACTION_VIEW, Uri.parse(raw))
                                                    // Limiting the intent to one package makes
                                                    // startActivity throw if that app is missing. The
                                                    // catch then copies the raw code to the clipboard
                                                    // instead.
                                                    wechatIntent.setPackage("com.tencent.mm")
                                                    context.startActivity(wechatIntent)
                                                } catch (e: Exception) {
                                                    val cm = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                                                    val clip = ClipData.newPlainText(context.getString(R.string.clipboard_label_pay_code), raw)
                                                    cm.setPrimaryClip(clip)
                                                    Toast.makeText(context, context.getString(R.string.toast_wechat_pay_code_copied), Toast.LENGTH_LONG).show()
                                                }
                                            }
                                            raw.startsWith("http://") || raw.startsWith("https://") -> {
                                                context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(raw)))
                                            }
                                            else -> Toast.makeText(context, context.getString(R.string.toast_scan_content, raw), Toast.LENGTH_LONG).show()
                                        }
                                    } catch (e: Exception) {
                                        Toast.makeText(context, context.getString(R.string.toast_auto_open_failed, e.message ?: ""), Toast.LENGTH_SHORT).show()
                                    }
                                }
                            }
                        } catch (e: Exception) {
                            Toast.makeText(context, context.getString(R.string.toast_cannot_open_link, e.message ?: ""), Toast.LENGTH_SHORT).show()
                        }
                    } else {
                        Toast.makeText(context, context.getString(R.string.toast_qr_not_detected), Toast.LENGTH_SHORT).show()
                    }
                }
                .addOnFailureListener { e ->
                    Toast.makeText(context, context.getString(R.string.toast_scan_failed, e.message ?: ""), Toast.LENGTH_SHORT).show()
                }
        }
        // Returning true consumes the long press, so no click or context menu follows it, whatever
        // the scan result.
        true
    }

    // 保存二维码到相册
    btnSave.setOnClickListener {
        try {
            val drawable = ivQrCode.drawable
            if (drawable is BitmapDrawable) {
                val bitmap = drawable.bitmap
                // The title is chosen from the radio state, not from the URL that was loaded.
                val name = if (rbAlipay.isChecked) "TraceRec_AlipayCode" else "TraceRec_WeChatCode"
                // Each press inserts a new gallery entry. An exception here is caught below and
                // shown as a toast.
                MediaStore.Images.Media.insertImage(context.contentResolver, bitmap, name, "TraceRec Payment QR")
                Toast.makeText(context, context.getString(R.string.toast_qr_saved_to_gallery), Toast.LENGTH_SHORT).show()
            } else {
                Toast.makeText(context, context.getString(R.string.toast_qr_not_loaded), Toast.LENGTH_SHORT).show()
            }
        } catch (e: Exception) {
            Toast.makeText(context, context.getString(R.string.toast_cannot_open_link, e.message ?: ""), Toast.LENGTH_SHORT).show()
        }
    }

    // 输入激活码：关闭对话框
    btnInput.setOnClickListener {
        // Only closes the dialog; no license is entered in this dialog.
        dialog.dismiss()
    }
}

// 加载二维码图片
private fun loadQrImage(context: Context, imageView: ImageView, url: String, errorRes: Int) {
    // Disk and memory caches are both skipped, so every load, including each radio switch,
    // downloads the image again. The gallery icon shows until the download finishes.
    Glide.with(context)
        .load(url)
        .diskCacheStrategy(DiskCacheStrategy.NONE)  // 不使用磁盘缓存
        .skipMemoryCache(true)
        .placeholder(android.R.drawable.ic_menu_gallery)
        .error(errorRes)
        .into(imageView)
}
