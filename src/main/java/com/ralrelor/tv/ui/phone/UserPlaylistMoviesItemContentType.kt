/*
 * Maps a grid index to a content type by applying contentType to items[index].
 */
package com.ralrelor.tv.ui.phone

class UserPlaylistMoviesItemContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<*>,
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
