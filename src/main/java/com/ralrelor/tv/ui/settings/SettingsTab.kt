/*
 * Lists the settings tabs, each with a title string and a tvOnly flag that defaults to false.
 */
package com.ralrelor.tv.ui.settings

enum class SettingsTab(val title: String, val tvOnly: Boolean = false) {
    Backup("Backup"),
    Playlists("Playlists"),
    Epg("EPG"),
    Player("Player"),
    Groups("Group management"),
    Subtitles("Subtitles"),
    Update("Update"),
    Recordings("Recordings"),
    Storage("Storage"),
    Integrations("Integrations"),
    /**
     * Display is the only tab with tvOnly set to true.
     */
    Display("Display", tvOnly = true),
}
