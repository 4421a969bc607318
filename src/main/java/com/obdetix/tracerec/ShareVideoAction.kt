/*
 * Shares the item's video file by path through ShareHelper with the given context.
 */
package com.obdetix.tracerec

import android.content.Context

internal class ShareVideoAction(
    private val context: Context,
    private val item: RecordingItem,
) : () -> Unit {
    override fun invoke() {
        ShareHelper.shareVideo(context, item.filePath)
    }
}
