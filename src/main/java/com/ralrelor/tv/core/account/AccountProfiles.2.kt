package com.ralrelor.tv.core.account

/**
 * Insertion order is kept; a repeated key stays in its first position but takes the last value.
 */
internal fun bag(vararg pairs: Pair<String, Any?>): MutableMap<String, Any?> =
    LinkedHashMap<String, Any?>().apply { pairs.forEach { (k, v) -> put(k, v) } }
