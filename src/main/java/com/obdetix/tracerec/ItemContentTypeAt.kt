/*
 * Maps a grid index to its item's content type through a per-item function.
 */
package com.obdetix.tracerec

private class ItemContentTypeAt<T>(
    private val contentType: (T) -> Any?,
    private val items: List<T>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
