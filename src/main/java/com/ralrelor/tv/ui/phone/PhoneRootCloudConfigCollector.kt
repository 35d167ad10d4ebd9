/*
 * Works as a collector for a flow of cloud config sync events. Each event's message is shown as a
 * long Toast. Only events marked applied then reload settings from the store, force-refresh the
 * live lists, and return both VOD screens to their category view.
 */
package com.ralrelor.tv.ui.phone

import android.content.Context
import android.widget.Toast
import com.ralrelor.tv.CloudConfigSyncEvent
import com.ralrelor.tv.ui.live.LiveViewModel
import com.ralrelor.tv.ui.settings.SettingsViewModel
import com.ralrelor.tv.ui.vod.VodMoviesViewModel
import com.ralrelor.tv.ui.vod.VodSeriesViewModel
import kotlinx.coroutines.flow.FlowCollector

/**
 * Shows [CloudConfigSyncEvent] messages as Toasts; when applied, reloads ViewModels that
 * cache settings/lists.
 */
internal class PhoneRootCloudConfigCollector(
    private val context: Context,
    private val settingsVm: SettingsViewModel,
    private val liveVm: LiveViewModel,
    private val moviesVm: VodMoviesViewModel,
    private val seriesVm: VodSeriesViewModel,
) : FlowCollector<CloudConfigSyncEvent> {
    override suspend fun emit(value: CloudConfigSyncEvent) {
        // The Toast appears for every event, whether or not it was applied.
        Toast.makeText(context, value.message, Toast.LENGTH_LONG).show()
        if (value.applied) {
            settingsVm.reloadFromStore()
            liveVm.refreshLists(true)
            moviesVm.resetToCategories()
            seriesVm.resetToCategories()
        }
    }
}
