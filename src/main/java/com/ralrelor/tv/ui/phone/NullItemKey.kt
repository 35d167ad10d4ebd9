package com.ralrelor.tv.ui.phone

/** Default null lazy-item content type. */
internal object NullItemKey : (Any?) -> Nothing? {
    /**
     * Returns null for every item, so all items share one content type.
     */
    override fun invoke(item: Any?): Nothing? = null
}
