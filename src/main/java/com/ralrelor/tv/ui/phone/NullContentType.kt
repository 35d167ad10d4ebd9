package com.ralrelor.tv.ui.phone

/** Null lazy-item content type. */
internal object NullContentType : (Any?) -> Nothing? {
    /**
     * Returns null for every item, so all items share one content type.
     */
    override fun invoke(item: Any?): Nothing? = null
}
