/*
 * Extension that always answers false for any Context, whatever the device.
 */
package com.ralrelor.tv

import android.content.Context

internal fun Context.isTelevisionFormFactor(): Boolean = false
