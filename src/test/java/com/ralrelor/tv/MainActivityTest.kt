package com.ralrelor.tv

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    companion object {
        @BeforeClass @JvmStatic
        fun standIns() {
            AppTestSupport.standIns
        }
    }

    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    @Test
    fun firstRunShowsTheSetupWizard() {
        compose.idleUntil(10_000) {
            compose.onAllNodes(androidx.compose.ui.test.hasText("Choose how you would like to set up this device.")).fetchSemanticsNodes().isNotEmpty()
        }
        compose.onNodeWithText("Choose how you would like to set up this device.").assertExists()
    }
}
