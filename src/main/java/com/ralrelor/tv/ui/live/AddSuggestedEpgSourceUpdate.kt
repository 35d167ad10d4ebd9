package com.ralrelor.tv.ui.live

import com.ralrelor.tv.core.settings.AppSettings
import com.ralrelor.tv.core.settings.EpgCustomSourceEntry
import kotlin.jvm.internal.Ref

/**
 * Add the suggested EPG source to `epgCustomSources` if not already present
 * (matched case-insensitively by URL), and set [added] when it was added.
 *
 * Returns the updated [AppSettings], or [current] unchanged when the URL is already there,
 * so calling it twice with the same URL does not create a duplicate. The title is
 * "Auto EPG: " + the file name of the URL without ".xml.gz" and the "epg_ripper_" prefix.
 */
internal class AddSuggestedEpgSourceUpdate(
	private val added: Ref.BooleanRef,
	private val suggestion: EpgSourceSuggestion,
	private val id: String,
) : (AppSettings) -> AppSettings {
	override fun invoke(current: AppSettings): AppSettings {
		// Matching ignores letter case, so URLs differing only in case count as the same source.
		val exists = current.epgCustomSources.any { it.url.equals(suggestion.sourceUrl, ignoreCase = true) }
		if (exists) return current
		// The flag is only ever set to true here, so the caller must start it at false.
		added.element = true
		// A URL ending in "/epg_ripper_UK1.xml.gz" gives "Auto EPG: UK1". The suffix removal is
		// case-sensitive, so ".XML.GZ" stays.
		val displayName = "Auto EPG: " + suggestion.sourceUrl
			.substringAfterLast('/')
			.removeSuffix(".xml.gz")
			.removePrefix("epg_ripper_")
		return current.copy(
			epgCustomSources = current.epgCustomSources + EpgCustomSourceEntry(
				id = id,
				label = displayName,
				url = suggestion.sourceUrl,
				enabled = true,
				priority = 0,
			),
		)
	}
}
