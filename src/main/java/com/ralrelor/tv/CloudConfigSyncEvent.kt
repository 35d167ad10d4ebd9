/*
 * Value holder pairing an applied flag with a message string.
 */
package com.ralrelor.tv

data class CloudConfigSyncEvent(val applied: Boolean, val message: String)
