/*
 * Lists the four kinds of stored data that a cleanup can be aimed at.
 */
package com.ralrelor.tv.core.storage

enum class StorageCleanupTarget {
    MEDIA,
    TEMPORARY,
    GUIDE,
    CACHES,
}
