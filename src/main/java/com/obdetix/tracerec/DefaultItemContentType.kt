package com.obdetix.tracerec

// Default per-item content type: always null.
private object DefaultItemContentType : (Any?) -> Any? {
    /**
     * Returning null gives every item the same unspecified type.
     */
    override fun invoke(item: Any?): Any? = null
}
