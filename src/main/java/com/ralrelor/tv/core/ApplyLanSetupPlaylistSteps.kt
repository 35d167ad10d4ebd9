/*
 * Validates, saves and syncs a playlist submitted through LAN setup, reporting each stage through
 * onProgress. The rejection, build, EPG budget and connection checks each return ok=false with a
 * message before anything is saved. After the save, a sync failure only changes the returned
 * message.
 */
package com.ralrelor.tv.core

import com.ralrelor.tv.core.lansetup.LanSetupApplyResult
import com.ralrelor.tv.core.lansetup.LanSetupBuildResult
import com.ralrelor.tv.core.lansetup.LanSetupPlaylistBuilder
import com.ralrelor.tv.core.lansetup.LanSetupPlaylistInput
import com.ralrelor.tv.core.lansetup.M3uXmltv
import com.ralrelor.tv.core.license.LicensePermissions
import com.ralrelor.tv.core.xtream.XtreamM3uCredentials

import java.util.UUID

internal suspend fun RalreLorCore.applyLanSetupPlaylistWork(
    input: LanSetupPlaylistInput,
    onProgress: (String) -> Unit,
): LanSetupApplyResult {
    onProgress("Checking the playlist…")
    licenseRepository.evaluateOnStartup()
    lanSetupRejected(input)?.let { rejection -> return rejection }

    val settings = settingsRepository.load()
    // Case and surrounding whitespace are dropped and m3u8 is treated as m3u, so " M3U8 " becomes
    // "m3u" and takes the M3U path below.
    val normalizedType = input.type.trim().lowercase().let { if (it == "m3u8") "m3u" else it }
    var upgradedXtream: XtreamM3uCredentials? = null
    var inlineXmltv: String? = null

    if (normalizedType == "m3u") {
        upgradedXtream = detectXtreamFromM3u(input.url)
        // The XMLTV header is only peeked when the URL was not recognised as Xtream credentials.
        if (upgradedXtream == null) {
            inlineXmltv = M3uXmltv.peek(
                m3uUrl = input.url,
                userAgent = settings.xtreamUserAgent,
            )
        }
    }

    val buildResult = LanSetupPlaylistBuilder.build(
        input = input,
        m3uHeader = inlineXmltv,
        upgradedFromM3u = upgradedXtream,
        newId = { UUID.randomUUID().toString() },
    )
    if (buildResult is LanSetupBuildResult.Invalid) {
        return LanSetupApplyResult(false, buildResult.message)
    }
    val ok = buildResult as LanSetupBuildResult.Ok

    val epgLimit = LicensePermissions.countedValue("EPG_SRC_COUNT_")
    // A missing limit gives a budget of 0. With a limit of 3 and 1 saved source, the budget is 2.
    // coerceAtLeast stops it going negative when saved sources already exceed the limit.
    val epgBudget = (epgLimit?.minus(settings.epgCustomSources.size) ?: 0).coerceAtLeast(0)
    if (ok.customEpgs.size > epgBudget) {
        return LanSetupApplyResult(false, "Your licence does not allow another EPG source.")
    }

    // The probe is skipped for an M3U upgraded to Xtream, or for one whose header yielded a
    // non-blank XMLTV value. Otherwise the built endpoint's first playlist is tested.
    val skipXtreamProbe = upgradedXtream != null ||
        (normalizedType == "m3u" && inlineXmltv != null && inlineXmltv.isNotBlank())
    if (!skipXtreamProbe) {
        val probe = testConnection(ok.endpoint, ok.endpoint.playlists.first())
        if (!probe.ok) {
            val reason = probe.message.ifBlank { "Could not reach this playlist." }
            return LanSetupApplyResult(false, reason)
        }
    }

    onProgress("Saving…")
    // Settings are written before syncing, so a later sync failure still leaves the playlist
    // saved.
    val nextEndpoints = settings.endpoints.filter { it.hasLanSetupSource() } + ok.endpoint
    val nextEpg = settings.epgCustomSources + ok.customEpgs
    settingsRepository.save(
        settings.copy(
            endpoints = nextEndpoints,
            epgCustomSources = nextEpg,
            lastPlaylistId = ok.playlistId,
        ),
    )

    onProgress("Syncing channels…")
    // Any exception from the sync becomes null and is reported as "Sync failed." instead of
    // failing the apply.
    val synced = runCatching { syncLiveAndEpg(ok.playlistId) }.getOrNull()

    val extras = when {
        ok.autoEpgUrl.isNotBlank() && ok.customEpgs.isNotEmpty() -> " An XMLTV guide was set up, along with the extra guides."
        ok.autoEpgUrl.isNotBlank() -> " An XMLTV guide was set up."
        ok.customEpgs.isNotEmpty() -> " Extra guides were added."
        else -> ""
    }
    val baseMessage = if (ok.upgradedFromM3u) {
        "Playlist saved as Xtream Codes.$extras"
    } else {
        "Playlist saved.$extras"
    }
    val message = when {
        synced == null -> "$baseMessage Sync failed."
        synced.liveError != null -> "$baseMessage Sync failed — ${synced.liveError}"
        else -> baseMessage
    }
    // finish is true even when the sync failed.
    return LanSetupApplyResult(ok = true, message = message, finish = true)
}
