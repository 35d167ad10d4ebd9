package com.ralrelor.tv.update

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.Settings
import android.util.Log

import androidx.core.content.FileProvider

import com.ralrelor.tv.core.downloads.ResumableHttpDownloader
import com.ralrelor.tv.core.license.LicensePortal

import java.io.File
import java.util.concurrent.TimeUnit

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Self-update for the app.
 *
 * <ol>
 *   <li>The current version is reported by [currentVersion].</li>
 *   <li>The latest version string is fetched from
 *       `${LicensePortal.baseUrl()}/downloads/android_<formFactor>_version.txt`.</li>
 *   <li>The APK is downloaded via [ResumableHttpDownloader], with progress
 *       reported through the `onProgress` lambda.</li>
 *   <li>Installation is handed to the platform installer via [Intent.ACTION_VIEW],
 *       gated on the install-unknown-apps permission on API 26+.</li>
 * </ol>
 *
 * # Architecture detection
 *
 * The first ABI from `Build.SUPPORTED_ABIS` that is one of
 * `[arm64-v8a, armeabi-v7a, x86_64, x86]` selects the APK to download.
 */
object AppUpdater {
    private const val TAG = "AppUpdate"

    /** User agent sent with update HTTP calls. */
    private const val USER_AGENT = "RalreLor-Android/0.1.0"

    /**
     * ABIs an APK is offered for. If `Build.SUPPORTED_ABIS` contains none of
     * these, `armeabi-v7a` is used.
     */
    private val SUPPORTED_ABIS = listOf("arm64-v8a", "armeabi-v7a", "x86_64", "x86")

    // ── Versioning ──────────────────────────────────────────────────────

    /** Returns the version name of this build. */
    fun currentVersion(): String = "0.1.0"

    // ── Form factor ─────────────────────────────────────────────────────

    /** Form-factor tag used in the update file names. */
    private fun formFactor(): String = "phone"

    /** Picks the first of the device's ABIs that an APK is offered for. */
    private fun deviceAbi(): String {
        // The platform-preferred ABI comes first in SUPPORTED_ABIS, so the
        // first match is the best-fit artefact.
        return Build.SUPPORTED_ABIS.firstOrNull { it in SUPPORTED_ABIS }
            ?: "armeabi-v7a"
    }

    // ── Endpoints ────────────────────────────────────────────────────────

    /** Base of the download directory on the licence portal. */
    private fun downloadsBase(): String = System.getProperty("ralrelor.update.url") ?: "${LicensePortal.baseUrl()}/downloads"

    fun versionFileUrl(): String =
        "${downloadsBase()}/android_${formFactor()}_version.txt"

    fun apkUrl(): String =
        "${downloadsBase()}/app-${formFactor()}-${deviceAbi()}-release.apk"

    // ── Public API ──────────────────────────────────────────────────────

    /**
     * Fetch the latest version string. Returns the trimmed string on success,
     * or `null` on any failure (unsuccessful response, missing or blank body,
     * network error).
     */
    suspend fun fetchLatestVersion(client: OkHttpClient = defaultClient()): String? =
        withContext(Dispatchers.IO) {
            val req = Request.Builder()
                .url(versionFileUrl())
                .header("User-Agent", USER_AGENT)
                .header("Cache-Control", "no-cache")
                .get()
                .build()

            runCatching {
                client.newCall(req).execute().use { resp ->
                    if (!resp.isSuccessful) return@use null
                    val body = resp.body?.string() ?: return@use null
                    body.trim().takeIf { it.isNotBlank() }
                }
            }.getOrNull()
        }

    /**
     * Download the APK to `${cacheDir}/updates/app-<form>-<abi>-release.apk`,
     * returning the saved file.
     *
     * @param onProgress Called with `(bytesReceived, totalBytes)`.
     */
    suspend fun downloadApk(
        context: Context,
        onProgress: suspend (bytesReceived: Long, totalBytes: Long) -> Unit,
    ): File = withContext(Dispatchers.IO) {
        val cacheDir = File(context.cacheDir, "updates").apply { mkdirs() }
        // File name: form factor + ABI + release.
        val out = File(cacheDir, "app-${formFactor()}-${deviceAbi()}-release.apk")
        // Wipe any prior download before starting a fresh one.
        if (out.exists()) out.delete()
        ResumableHttpDownloader().download(
            sourceUrl = apkUrl(),
            destPath = out.absolutePath,
            userAgent = USER_AGENT,
            onProgress = { done, total -> onProgress(done, total ?: 0L) },
        )
        out
    }

    // ── Install handoff ─────────────────────────────────────────────────

    /**
     * Returns true below [Build.VERSION_CODES.O], otherwise whether the app
     * may request package installs.
     */
    fun canInstall(context: Context): Boolean {
        // Pre-O has no granular permission.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return true
        return context.packageManager.canRequestPackageInstalls()
    }

    /**
     * Open the "install unknown apps" settings page for our package. The
     * caller is responsible for re-checking [canInstall] on resume.
     */
    fun requestInstallPermission(context: Context) {
        runCatching {
            val intent = Intent(
                Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                Uri.parse("package:${context.packageName}"),
            ).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            context.startActivity(intent)
        }.onFailure {
            Log.w(TAG, "failed to open unknown-sources settings: ${it.message}")
        }
    }

    /**
     * Hand the downloaded APK to the platform installer via
     * [Intent.ACTION_VIEW], using the `<package>.fileprovider` authority.
     *
     * Returns `true` if the installer activity launched. Completion of the
     * install is not observed.
     */
    fun installApk(context: Context, file: File): Boolean {
        if (!file.exists()) {
            Log.w(TAG, "install aborted: apk missing at ${file.absolutePath}")
            return false
        }
        val uri: Uri = FileProvider.getUriForFile(
            context,
            "${context.packageName}.fileprovider",
            file,
        )
        val intent = Intent(Intent.ACTION_VIEW).apply {
            setDataAndType(uri, "application/vnd.android.package-archive")
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        return runCatching { context.startActivity(intent) }
            .onFailure { Log.w(TAG, "failed to launch installer: ${it.message}") }
            .isSuccess
    }

    // ── Helpers ──────────────────────────────────────────────────────────

    private fun defaultClient(): OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(20, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .build()

    /** Surface deviceAbi to callers (UI hints / debugging). */
    fun deviceArchitecture(): String = deviceAbi()
}
