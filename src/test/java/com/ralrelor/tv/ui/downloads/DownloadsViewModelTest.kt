/*
 * Exercises DownloadsViewModel over the app's shared database. One test lists a movie download,
 * saves a resume point, and deletes it along with its file. The other checks that the cloud files
 * state stays at its defaults. UiStandIns is started once for the class and closed after it. The
 * items list is shared only while it is collected, so the first test keeps a collector running on
 * Dispatchers.Main for its whole body and cancels it in finally.
 */
package com.ralrelor.tv.ui.downloads

import com.ralrelor.tv.ui.UiStandIns
import com.ralrelor.tv.ui.app
import com.ralrelor.tv.ui.await
import com.ralrelor.tv.ui.viewModel
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DownloadsViewModelTest {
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

    /**
     * A getter, so app() is read on each use rather than once at construction.
     */
    private val repo get() = app().core.downloadRepository

    @Test
    fun listsCheckpointsAndDeletesALocalDownload() {
        val movie = runBlocking {
            repo.enqueueDirect("Night Runner", "${standIns.iptv.portalUrl()}/movie/user/pass/1001.mp4", null, "mp4", "movie", "movies")
        }
        // Writes 16 zero bytes at the row's destination, creating its folders, so
        // delete(deleteFile = true) has a file to remove.
        File(movie.dest_path).apply { parentFile!!.mkdirs(); writeBytes(ByteArray(16)) }
        val vm = viewModel<DownloadsViewModel>()
        // The list is shared only while the screen collects it.
        val screen = CoroutineScope(Dispatchers.Main)
        screen.launch { vm.items.collect {} }
        try {
            // The list must be exactly this one row, so download rows left by other tests would
            // keep this wait from passing.
            await { vm.items.value.takeIf { list -> list.map { it.id } == listOf(movie.id) } }

            // 60 000 ms into a 3 600 000 ms (one hour) file; the wait below reads the stored row
            // back.
            vm.saveResumeMp4(movie.id, positionMs = 60_000, durationMs = 3_600_000)
            await { runBlocking { repo.getById(movie.id) }?.takeIf { it.resume_position_ms == 60_000L } }

            vm.delete(movie.id, deleteFile = true)
            await { vm.items.value.takeIf { it.isEmpty() } }
            assertFalse(File(movie.dest_path).exists())
        } finally {
            // Stops the Main collector so it does not outlive the test.
            screen.cancel()
        }
    }

    @Test
    fun cloudFilesStayEmptyWhileCloudSaveIsOff() {
        val vm = viewModel<DownloadsViewModel>()
        vm.refreshCloud()
        // The probe returns at once, so this is a single 20 ms pass of the main looper to let
        // refreshCloud run.
        await { Unit }
        // CloudFilesUi() is the default state, so refreshCloud must have left it unchanged.
        assertEquals(DownloadsViewModel.CloudFilesUi(), vm.cloud.value)
        assertNull(vm.cloudPlayUrl("any-file"))
    }
}
