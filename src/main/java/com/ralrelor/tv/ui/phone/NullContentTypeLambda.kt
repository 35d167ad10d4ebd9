/*
 * Content-type function that returns null for any item passed in.
 */
package com.ralrelor.tv.ui.phone

object NullContentTypeLambda : Function1<Any?, Nothing?> {
    override fun invoke(item: Any?): Nothing? = null
}
