package com.ralrelor.tv

import android.app.PictureInPictureParams
import android.content.Intent
import android.content.res.Configuration
import android.os.Bundle
import androidx.activity.compose.setContent
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.Lifecycle
import com.ralrelor.tv.home.RalreLorDeepLinkRouter
import com.ralrelor.tv.ui.AppViewModelFactory
import com.ralrelor.tv.ui.phone.PhoneRoot

/**
 * Composables read false unless an ancestor provides a value.
 */
val LocalIsInPip = compositionLocalOf { false }

/**
 * The launcher Activity: hosts the phone root, hands on deep links, and goes into picture-in-picture.
 * A FragmentActivity, as the Cast button's device chooser needs.
 */
class MainActivity : FragmentActivity() {
    private var inPip by mutableStateOf(false)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        RalreLorDeepLinkRouter.dispatch(intent)
        val factory = AppViewModelFactory(application as RalreLorApplication)
        setContent {
            MaterialTheme(colorScheme = darkColorScheme()) {
                CompositionLocalProvider(LocalIsInPip provides inPip) {
                    PhoneRoot(factory)
                }
            }
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        RalreLorDeepLinkRouter.dispatch(intent)
    }

    /** Leaving the app while something plays keeps it playing in a PiP window. */
    override fun onUserLeaveHint() {
        super.onUserLeaveHint()
        val app = application as RalreLorApplication
        if (app.localPlaybackActive && app.localPlaybackPlaying) {
            runCatching { enterPictureInPictureMode(PictureInPictureParams.Builder().build()) }
        }
    }

    override fun onPictureInPictureModeChanged(isInPictureInPictureMode: Boolean, newConfig: Configuration) {
        super.onPictureInPictureModeChanged(isInPictureInPictureMode, newConfig)
        inPip = isInPictureInPictureMode
        // Leaving PiP while the Activity is no longer started means the window was closed, not expanded.
        if (!isInPictureInPictureMode && !lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)) {
            (application as RalreLorApplication).onPipWindowClosed?.invoke()
        }
    }
}
