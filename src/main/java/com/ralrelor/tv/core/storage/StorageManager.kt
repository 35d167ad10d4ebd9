/*
 * Measures and frees this app's storage on the device. snapshot walks app directories on the IO
 * dispatcher and sorts files into four categories: completed downloaded media, temporary files
 * older than a day, the guide SQLite database with its sidecar files, and caches. It also reports
 * device capacity and the part of the app total outside those categories. cleanup empties one
 * category between two snapshots, so the bytes reclaimed are the drop in the app total. Every file
 * walk goes through regularFiles, which skips linked entries.
 */
package com.ralrelor.tv.core.storage

import android.content.Context
import android.os.Environment
import android.os.StatFs
import androidx.sqlite.db.SupportSQLiteDatabase
import com.ralrelor.tv.core.data.db.RalreLorDatabase
import com.ralrelor.tv.core.downloads.DownloadRepository
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class StorageManager(
    context: Context,
    private val database: RalreLorDatabase,
    private val downloads: DownloadRepository,
) {
    private val appContext = context.applicationContext

    suspend fun snapshot(): StorageSnapshot = withContext(Dispatchers.IO) {
        // Only files that a completed, non-reminder download row points at count as media. Both
        // sides use canonical paths so that two spellings of one path still match.
        val completedDownloadPaths = downloads.listAll()
            .filter { it.status == "complete" && it.kind != "reminder" && it.dest_path.isNotBlank() }
            .map { File(it.dest_path).canonicalPath }
            .toSet()
        val mediaFiles = regularFiles(mediaRoot()).filter { it.canonicalPath in completedDownloadPaths }
        // Only files last modified more than 24 hours before the check count here, and TEMPORARY
        // cleanup uses the same rule.
        val temporaryFiles = temporaryRoots()
            .flatMap(::regularFiles)
            .filter { it.lastModified() < staleCutoffMs() }
        // Missing -wal or -shm files are dropped, yet this category is still marked present below
        // even when no file exists.
        val databaseFiles = databaseFiles().filter { it.isFile }
        val cacheFiles = cacheRoots().flatMap(::regularFiles)
        // filesDir, cacheDir and noBackupFilesDir normally lie under dataDir, so this sum can
        // count them twice. It is used only when the deduplicated sum below comes to zero.
        val directoryTotal = directoryBytes(appContext.filesDir) +
            directoryBytes(appContext.cacheDir) +
            directoryBytes(appContext.noBackupFilesDir) +
            directoryBytes(appContext.applicationInfo.dataDir?.let(::File)) +
            directoryBytes(appContext.getExternalFilesDir(null))
        // Prefer the deduplicated size of the data and external directories; fall back to per-directory totals.
        val appBytes = (
            regularFiles(appContext.applicationInfo.dataDir?.let(::File)) +
                regularFiles(appContext.getExternalFilesDir(null))
            ).distinctBy(::canonicalKey)
            .sumOf { it.length() }
            .takeIf { it > 0L } ?: directoryTotal
        // StatFs here describes the volume that holds internal app storage, not the external files
        // directory.
        val stats = StatFs(appContext.filesDir.absolutePath)
        val categories = listOf(
            StorageCategory(mediaFiles.sumOf { it.length() }, mediaFiles.size, mediaFiles.isNotEmpty()),
            StorageCategory(temporaryFiles.sumOf { it.length() }, temporaryFiles.size, temporaryFiles.isNotEmpty()),
            StorageCategory(databaseFiles.sumOf { it.length() }, databaseFiles.size, true),
            StorageCategory(cacheFiles.sumOf { it.length() }, cacheFiles.size, cacheFiles.isNotEmpty()),
        )
        // Category sizes can exceed appBytes, so otherBytes is clamped. For example, appBytes 100
        // and categorized 120 give otherBytes 0, not -20.
        val categorizedBytes = categories.sumOf { it.bytes }
        StorageSnapshot(
            appBytes = appBytes,
            deviceTotalBytes = stats.totalBytes,
            deviceFreeBytes = stats.availableBytes,
            media = categories[0],
            temporary = categories[1],
            guideDatabase = categories[2],
            caches = categories[3],
            otherBytes = (appBytes - categorizedBytes).coerceAtLeast(0L),
        )
    }

    suspend fun cleanup(target: StorageCleanupTarget): StorageCleanupResult = withContext(Dispatchers.IO) {
        val before = snapshot()
        var deletedItems = 0
        when (target) {
            // Deletion goes through the repository by row id, and only rows whose file still
            // exists are counted. deletedItems counts rows, not bytes.
            StorageCleanupTarget.MEDIA -> downloads.listAll()
                .filter { it.status == "complete" && it.kind != "reminder" && it.dest_path.isNotBlank() && File(it.dest_path).isFile }
                .forEach {
                    downloads.delete(it.id, true)
                    deletedItems++
                }
            StorageCleanupTarget.TEMPORARY -> temporaryRoots()
                .flatMap(::regularFiles)
                .filter { it.lastModified() < staleCutoffMs() }
                .forEach { if (it.delete()) deletedItems++ }
            StorageCleanupTarget.GUIDE -> {
                val writableDatabase: SupportSQLiteDatabase = database.openHelper.writableDatabase
                // All three guide tables are cleared in one transaction, so a failure rolls every
                // table back.
                writableDatabase.beginTransaction()
                try {
                    writableDatabase.execSQL("DELETE FROM epg_programs")
                    writableDatabase.execSQL("DELETE FROM epg_channels")
                    writableDatabase.execSQL("DELETE FROM epg_source_meta")
                    writableDatabase.setTransactionSuccessful()
                } finally {
                    writableDatabase.endTransaction()
                }
                // The WAL checkpoint with TRUNCATE shrinks the -wal file, and VACUUM shrinks the
                // main file. Both run after endTransaction because SQLite rejects VACUUM inside a
                // transaction.
                writableDatabase.query("PRAGMA wal_checkpoint(TRUNCATE)").close()
                writableDatabase.execSQL("VACUUM")
                deletedItems = 1
            }
            // Only files are deleted and directories stay. A file counts only if delete reports
            // success.
            StorageCleanupTarget.CACHES -> cacheRoots()
                .flatMap(::regularFiles)
                .forEach { if (it.delete()) deletedItems++ }
        }
        val after = snapshot()
        // If the app grew during cleanup, for example from 500 to 520 bytes, the result clamps to
        // 0.
        StorageCleanupResult(reclaimedBytes = (before.appBytes - after.appBytes).coerceAtLeast(0L), deletedItems = deletedItems)
    }

    private fun mediaRoot(): File {
        // getExternalFilesDir returns null when external storage is unavailable, and media then
        // lives under internal filesDir.
        val base = appContext.getExternalFilesDir(Environment.DIRECTORY_MOVIES) ?: appContext.filesDir
        return File(base, "RalreLor")
    }

    /**
     * The spill entries are matched only directly inside cacheDir, and each may be a file or a
     * directory. A null listFiles result counts as no entries.
     */
    private fun temporaryRoots(): List<File> = listOf(
        File(appContext.cacheDir, "live-timeshift"),
        *appContext.cacheDir.listFiles().orEmpty()
            .filter { it.name.startsWith("cloud-recording-") && it.name.endsWith(".spill") }
            .toTypedArray(),
    )

    private fun cacheRoots(): List<File> = listOf(
        File(appContext.cacheDir, "opensubtitles"),
        File(appContext.cacheDir, "updates"),
        File(appContext.filesDir, "iptv_sources_catalog.json"),
        File(appContext.filesDir, "epg_channelmap.txt"),
    )

    private fun databaseFiles(): List<File> {
        val db = appContext.getDatabasePath("omni-mate-epg.sqlite")
        // SQLite keeps its write-ahead log and shared-memory index beside the main file under
        // these suffixes.
        return listOf(db, File("${db.path}-wal"), File("${db.path}-shm"))
    }

    // Walks regular files below root, skipping anything whose canonical path differs from its path
    // under the canonical root (e.g. symlinks).
    private fun regularFiles(root: File?): List<File> {
        if (root == null || !root.exists()) return emptyList()
        if (root.isFile) return listOf(root)
        val canonicalRoot = runCatching { root.canonicalFile }.getOrNull() ?: return emptyList()
        // With root /r whose canonical form is /c, file /r/a/b is kept only if its canonical path
        // equals /c/a/b, so a symlink that resolves elsewhere fails. onEnter stops descent into
        // such directories, and any exception counts as linked.
        fun notLinked(file: File) =
            runCatching { file.canonicalPath == canonicalRoot.resolve(file.relativeTo(root)).path }.getOrDefault(false)
        return root.walkTopDown()
            .onEnter(::notLinked)
            .filter { file -> file.isFile && notLinked(file) }
            .toList()
    }

    private fun directoryBytes(root: File?): Long = regularFiles(root).sumOf { it.length() }

    private fun canonicalKey(file: File): String = runCatching { file.canonicalPath }.getOrElse { file.absolutePath }

    /**
     * 24 × 60 × 60 × 1000 = 86,400,000 ms, one day before now.
     */
    private fun staleCutoffMs(): Long = System.currentTimeMillis() - 24 * 60 * 60 * 1000L
}
