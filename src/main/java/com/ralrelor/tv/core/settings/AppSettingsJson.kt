package com.ralrelor.tv.core.settings

import kotlinx.serialization.json.Json

/**
 * The one Json instance for the stored settings document. Defaults are written so the stored blob
 * is complete, and unknown keys (account projections carry device keys that AppSettings lacks) are
 * skipped on decode.
 */
object AppSettingsJson {
    val json: Json = Json {
        encodeDefaults = true
        ignoreUnknownKeys = true
    }
}
