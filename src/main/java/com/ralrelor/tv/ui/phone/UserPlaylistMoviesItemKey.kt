/*
 * Maps a grid index to a key by applying key to items[index].
 */
package com.ralrelor.tv.ui.phone

class UserPlaylistMoviesItemKey(private val key: (Any?) -> Any, private val items: List<*>) : Function1<Int, Any> {
    override fun invoke(index: Int): Any = key(items[index])
}
