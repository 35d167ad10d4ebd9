/*
 * Content-type function that ignores its argument and always returns null.
 */
package com.ralrelor.tv.ui.phone

class UserPlaylistMoviesNullContentType : Function1<Any?, Any?> {
    override fun invoke(value: Any?) = null
}
