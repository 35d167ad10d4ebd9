/*
 * Measures the app's storage with StorageViewModel, cleans the caches category, then checks the
 * result on disk and in a fresh snapshot. A 4096-byte subtitle file under the cache directory
 * gives the caches a known floor before the measure.
 */
package com.ralrelor.tv.ui.storage

import com.ralrelor.tv.core.storage.StorageCleanupTarget
import com.ralrelor.tv.ui.UiStandIns
import com.ralrelor.tv.ui.app
import com.ralrelor.tv.ui.await
import com.ralrelor.tv.ui.viewModel
import java.io.File
import org.junit.AfterClass
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StorageViewModelTest {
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

    @Test
    fun measuresTheAppsStorageAndCleansACategory() {
        // Written before the ViewModel exists, so the first refresh counts it.
        val subtitle = File(app().cacheDir, "opensubtitles/7000101.vtt").apply { parentFile!!.mkdirs(); writeBytes(ByteArray(4096)) }
        val vm = viewModel<StorageViewModel>()
        vm.refresh()
        val before = await { vm.state.value.takeIf { !it.loading }?.snapshot }
        assertTrue(before.caches.bytes >= 4096)

        vm.cleanup(StorageCleanupTarget.CACHES)
        // Waits until no cleanup is running and the measure that follows it is done.
        val message = await { vm.state.value.takeIf { it.cleaning == null && !it.loading }?.message }
        assertTrue(message, message.startsWith("Freed ") && message.endsWith(" item(s))."))
        assertFalse(subtitle.exists())
        // The new snapshot's caches must be smaller than before.
        assertTrue(vm.state.value.snapshot!!.caches.bytes < before.caches.bytes)
    }
}
