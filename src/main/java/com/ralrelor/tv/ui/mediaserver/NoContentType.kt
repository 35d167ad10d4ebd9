package com.ralrelor.tv.ui.mediaserver

/**
 * Default `contentType` for grid items: every item gets `null`.
 */
object NoContentType : (Any?) -> Any? {
    /**
     * Returning null puts every item in one content type, so compositions are reusable between any
     * items.
     */
    override fun invoke(item: Any?): Any? = null
}
