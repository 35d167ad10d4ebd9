/*
 * Picks a window display mode for high-resolution video, and restores the window's original
 * preference for anything smaller. On construction it records the window's preferred mode id,
 * turns on wide-colour gamut where the display supports it, and logs the display's HDR types.
 * updateVideoFormat filters the display's supported modes by size and refresh rate, then picks the
 * closest one. It passes that mode to requestMode, which writes the window attributes only when
 * the id changes.
 */
package com.ralrelor.tv

import android.app.Activity
import android.content.pm.ActivityInfo
import android.os.Build
import android.util.Log
import android.view.Display
import android.view.WindowManager

internal class TvDisplayModeController(private val activity: Activity) {

    /**
     * Captured once at construction; restoreDefaultMode always returns to this id.
     */
    private val originalPreferredModeId =
        activity.window.attributes.preferredDisplayModeId

    /**
     * Last id written, starting at the original, so an early restore writes nothing.
     */
    private var requestedModeId = originalPreferredModeId

    init {
        enableWideColorWindowWhenSupported()
        logHdrCapabilities()
    }

    fun updateVideoFormat(width: Int, height: Int, frameRate: Double?) {
        // Both dimensions must be below the threshold to count as non-UHD, e.g. 3840x1600 carries
        // on because its width reaches 3200.
        if (width < UHD_MIN_WIDTH && height < UHD_MIN_HEIGHT) {
            restoreDefaultMode()
            return
        }

        val display = currentDisplay() ?: return
        val currentMode = display.mode
        val sourceFps = frameRate?.takeIf { it > 0.0 }
        // Keeps modes at least as large as the video whose refresh can carry its fps (any refresh
        // if fps is null or non-positive), preferring the refresh closest to the current mode,
        // ties broken by fewest extra pixels.
        val candidate = display.supportedModes
            .filter { mode ->
                mode.physicalWidth >= width &&
                    mode.physicalHeight >= height &&
                    refreshCanCarry(mode.refreshRate.toDouble(), sourceFps)
            }
            .minWithOrNull(
                compareBy(
                    { refreshDistance(it.refreshRate.toDouble(), currentMode.refreshRate.toDouble()) },
                    { it.physicalWidth.toLong() * it.physicalHeight - width.toLong() * height.toLong() },
                ),
            )

        if (candidate == null) {
            Log.w(
                TAG,
                "No compatible UHD display mode for ${width}x${height} @ ${sourceFps ?: 0.0}",
            )
            // Leaves the currently requested mode in place when nothing fits.
            return
        }

        requestMode(candidate.modeId)
    }

    fun restoreDefaultMode() {
        requestMode(originalPreferredModeId)
    }

    private fun requestMode(modeId: Int) {
        // Skips the window attribute write when the id is unchanged.
        if (requestedModeId == modeId) return

        val attributes = activity.window.attributes
        attributes.preferredDisplayModeId = modeId
        activity.window.attributes = attributes
        requestedModeId = modeId
        Log.i(TAG, "Preferred display mode id=$modeId")
    }

    private fun enableWideColorWindowWhenSupported() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return

        val display = currentDisplay() ?: return
        if (!display.isWideColorGamut) return

        activity.window.colorMode = ActivityInfo.COLOR_MODE_WIDE_COLOR_GAMUT
        Log.i(TAG, "Wide-color-gamut window enabled")
    }

    private fun logHdrCapabilities() {
        val hdrTypes = currentDisplay()?.hdrCapabilities?.supportedHdrTypes
        Log.i(TAG, "Display HDR types=${(hdrTypes ?: IntArray(0)).joinToString()}")
    }

    private fun currentDisplay(): Display? =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            activity.display
        } else {
            @Suppress("DEPRECATION")
            (activity.getSystemService(Activity.WINDOW_SERVICE) as WindowManager)
                .defaultDisplay
        }

    private companion object {
        const val TAG = "TvDisplayMode"
        const val UHD_MIN_WIDTH = 3_200
        const val UHD_MIN_HEIGHT = 1_800

        // Half a hertz of tolerance so e.g. a 59.94 Hz mode still carries 60 fps content.
        fun refreshCanCarry(modeRefresh: Double, sourceFps: Double?): Boolean =
            sourceFps == null || modeRefresh + 0.5 >= sourceFps

        /**
         * Absolute gap, e.g. 50 Hz against 60 Hz gives 10.
         */
        fun refreshDistance(modeRefresh: Double, currentRefresh: Double): Double =
            kotlin.math.abs(modeRefresh - currentRefresh)
    }
}
