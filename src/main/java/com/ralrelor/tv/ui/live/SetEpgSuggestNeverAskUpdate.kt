package com.ralrelor.tv.ui.live

import com.ralrelor.tv.core.settings.AppSettings

/**
 * Stateless settings transform that turns epgSuggestNeverAsk on in a copied settings object.
 */
internal object SetEpgSuggestNeverAskUpdate : (AppSettings) -> AppSettings {
    override fun invoke(it: AppSettings) = it.copy(epgSuggestNeverAsk = true)
}
