/*
 * Wraps the system ClipboardManager: copy stores one plain-text clip under the given label, and
 * paste reads back the first item.
 */
package com.obdetix.tracerec

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context

fun copyToClipboard(context: Context, label: String, text: String) {
    val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
    clipboard.setPrimaryClip(ClipData.newPlainText(label, text))
}

/** The first clip item as text, or "" when the clipboard holds nothing. */
fun pasteFromClipboard(context: Context): String {
    val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
    val clip = clipboard.primaryClip ?: return ""
    if (clip.itemCount == 0) return ""
    // coerceToText also handles items that are not plain text, so a URI clip still yields a
    // string.
    return clip.getItemAt(0).coerceToText(context)?.toString() ?: ""
}
