package com.obdetix.tracerec

/** Maps an item index to the content type of the item at that index. */
class ItemContentTypeLambda(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    /**
     * Null items are passed to contentType as they are. An out-of-range index throws.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
