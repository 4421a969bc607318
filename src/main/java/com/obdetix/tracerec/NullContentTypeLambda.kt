package com.obdetix.tracerec

/** Default content type: always null. */
object NullContentTypeLambda : (Any?) -> Nothing? {
    /**
     * Returns null for every item, whatever its value.
     */
    override fun invoke(item: Any?): Nothing? = null
}
