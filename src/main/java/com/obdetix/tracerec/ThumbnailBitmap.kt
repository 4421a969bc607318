/*
 * Decodes the item's thumbnail at the given size, or returns null without a path.
 */
package com.obdetix.tracerec

import android.graphics.Bitmap

private fun thumbnailBitmap(item: RecordingItem, thumbnailSizePx: Int): Bitmap? {
    return item.thumbnailPath?.let { decodeThumbnail(it, thumbnailSizePx) }
}
