package com.ralrelor.tv.core.settings

import android.content.Context

import androidx.datastore.preferences.preferencesDataStore

// Legacy settings store; only used by the one-shot migration into Room.
private val Context.legacySettingsDataStore by preferencesDataStore(name = "ralrelor_settings")
