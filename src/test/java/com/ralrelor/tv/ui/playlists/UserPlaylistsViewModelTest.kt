package com.ralrelor.tv.ui.playlists

import com.ralrelor.tv.core.settings.UserPlaylist
import com.ralrelor.tv.core.settings.UserPlaylistItem
import com.ralrelor.tv.ui.UiStandIns
import com.ralrelor.tv.ui.app
import com.ralrelor.tv.ui.await
import com.ralrelor.tv.ui.viewModel
import kotlinx.coroutines.runBlocking
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class UserPlaylistsViewModelTest {
    companion object {
        private lateinit var standIns: UiStandIns

        @BeforeClass
        @JvmStatic
        fun start() {
            standIns = UiStandIns()
        }

        @AfterClass
        @JvmStatic
        fun stop() = standIns.close()
    }

    private val settings get() = app().core.settingsRepository

    @Test
    fun creatingAPlaylistIsRefusedByTheLicenceGate() {
        // Snapshot of the stored playlists, compared after the refused create.
        val before = runBlocking { settings.load() }.userPlaylists
        val vm = viewModel<UserPlaylistsViewModel>()
        // Acts only once the first load has finished.
        await { vm.state.value.takeIf { !it.loading } }
        var created: String? = null
        vm.createPlaylist("Evening", "live") { created = it }
        await { Unit }

        // The callback gets no id when creation is refused.
        assertNull(created)
        assertEquals(before, runBlocking { settings.load() }.userPlaylists)
    }

    @Test
    fun renamesReordersEmptiesAndDeletesStoredPlaylists() {
        val ours = setOf("a", "b")
        val news = UserPlaylistItem("live", "home-account", "home", 101, "Daily News")
        runBlocking {
            // Drops any playlists already stored as a or b before adding them, so each id appears
            // once; Morning holds one live item.
            settings.patch {
                it.copy(
                    userPlaylists = it.userPlaylists.filterNot { p -> p.id in ours } + listOf(
                        UserPlaylist(id = "a", name = "Morning", sortOrder = 0, items = listOf(news)),
                        UserPlaylist(id = "b", name = "Evening", sortOrder = 1),
                    ),
                )
            }
        }
        val vm = viewModel<UserPlaylistsViewModel>()
        // Other playlists may be stored, so only a and b are looked at.
        fun ourSummaries() = vm.state.value.summaries.filter { it.id in ours }
        await { ourSummaries().takeIf { it.size == 2 } }

        vm.renamePlaylist("a", "  Breakfast ")
        // The name is stored trimmed of its surrounding spaces.
        await { ourSummaries().takeIf { s -> s.first().name == "Breakfast" } }
        vm.reorder(listOf("b", "a"))
        await { ourSummaries().takeIf { s -> s.first().id == "b" } }
        // Names the Daily News item held by Morning, now Breakfast.
        vm.removeItem("a", "live", "home", "home-account", 101)
        // After the reorder a is second, so s[1] is the playlist whose live count drops to 0.
        val summaries = await { ourSummaries().takeIf { s -> s[1].liveCount == 0 } }
        assertEquals(listOf("Evening", "Breakfast"), summaries.map { it.name })

        vm.deletePlaylist("b")
        await { ourSummaries().takeIf { s -> s.map { it.id } == listOf("a") } }
        assertEquals(listOf("a"), runBlocking { settings.load() }.userPlaylists.map { it.id }.filter { it in ours })
    }
}
