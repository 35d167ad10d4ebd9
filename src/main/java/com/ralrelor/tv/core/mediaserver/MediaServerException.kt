/*
 * Exception type that carries only a message string, with no cause.
 */
package com.ralrelor.tv.core.mediaserver

class MediaServerException(message: String) : Exception(message)
