/*
 * Declares the Preferences DataStore named ralrelor_license as a Context extension, which
 * LicenseCache uses for all its reads and writes.
 */
@file:JvmName("LicenseCacheKt")

package com.ralrelor.tv.core.license

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStore

internal val Context.licenseDataStore: DataStore<Preferences> by preferencesDataStore(name = "ralrelor_license")
