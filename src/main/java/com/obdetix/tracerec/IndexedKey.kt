/*
 * Adapts a per-item key function into the index-based key lambda.
 */
package com.obdetix.tracerec

private class IndexedKey<T>(
    private val key: (T) -> Any,
    private val items: List<T>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        return key(items[index])
    }
}
