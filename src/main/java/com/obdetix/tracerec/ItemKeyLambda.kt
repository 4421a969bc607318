package com.obdetix.tracerec

/** Maps an item index to the key of the item at that index. */
class ItemKeyLambda(
    private val key: (Any) -> Any,
    private val items: List<Any>
) : (Int) -> Any {
    /**
     * index must fall within items, or the list access throws.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
