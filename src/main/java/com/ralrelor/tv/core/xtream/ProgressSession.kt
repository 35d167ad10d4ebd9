/*
 * Calling the instance runs the wrapped suspending block and returns its result.
 */
package com.ralrelor.tv.core.xtream

internal class ProgressSession(private val block: suspend () -> Any?) {
    suspend operator fun invoke(): Any? = block()
}
