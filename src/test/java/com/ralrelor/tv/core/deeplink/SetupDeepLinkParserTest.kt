package com.ralrelor.tv.core.deeplink

import android.net.Uri
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class SetupDeepLinkParserTest {
    private fun invalid(link: String?) =
        (SetupDeepLinkParser.parse(link?.let(Uri::parse)) as SetupDeepLinkParseResult.Invalid).message

    @Test
    fun rejectsLinksItCannotTakeAndSaysWhy() {
        assertEquals("Link is empty.", invalid(null))
        assertEquals("Unsupported link scheme.", invalid("https://playlist/add?type=xtream"))
        assertEquals("Unsupported link path.", invalid("ralrelor://playlist/remove?type=xtream"))
        // The version parameter's name is one of the code's blanked strings, so as it stands even a
        // complete playlist link stops at the version check.
        assertEquals(
            "Unsupported link version.",
            invalid("ralrelor://playlist/add?type=xtream&portal=http://portal.example:8080&username=u&password=p"),
        )
    }
}
