package com.ralrelor.tv

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ActivityScenario
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/**
 * Starts the app as a user does, here where Robolectric is its host (README: "Start the app"): the
 * stand-ins from stubs/ come up, MainActivity is launched from the launcher intent, the first screen's
 * texts are printed and a screenshot is saved as target/start-screen.png. Not a test: `mvn verify`
 * leaves it out (its name does not end in Test).
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    @get:Rule
    val compose = createEmptyComposeRule()

    @Test
    fun start() {
        AppTestSupport.standIns.properties().forEach { (k, v) -> println("Stand-in: $k=$v") }
        val app = AppTestSupport.app()
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        ActivityScenario.launch<MainActivity>(launch).use {
            val hasText = SemanticsMatcher("has text") { it.config.getOrNull(SemanticsProperties.Text) != null }
            compose.idleUntil(15_000) { compose.onAllNodes(hasText).fetchSemanticsNodes().isNotEmpty() }
            compose.waitForIdle()
            println("Visible texts of the first screen:")
            compose.onAllNodes(hasText).fetchSemanticsNodes()
                .flatMap { it.config[SemanticsProperties.Text] }
                .forEach { println("  ${it.text}") }
            val png = File("target/start-screen.png")
            it.onActivity { activity ->
                val view = activity.window.decorView
                val shot = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
                view.draw(Canvas(shot))
                png.outputStream().use { out -> shot.compress(Bitmap.CompressFormat.PNG, 100, out) }
            }
            println("Screenshot: ${png.absolutePath}")
        }
    }
}
