/*
 * Exercises LanSetupServer over real HTTP with OkHttp. It starts the server, takes the token from
 * the advertised page URL, and posts playlist JSON to /api/playlist. The applyPlaylist callback
 * records each input it receives and answers with finish = true. That must lead to the listener's
 * onFinished and to a status that reports complete. post and get return the status code and body
 * text, closing each response.
 */
package com.ralrelor.tv.core.lansetup

import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class LanSetupServerTest {
    private val http = OkHttpClient()

    /**
     * body!! fails the test if a response comes back without a body.
     */
    private fun post(url: String, json: String): Pair<Int, String> =
        http.newCall(Request.Builder().url(url).post(json.toRequestBody("application/json".toMediaType())).build())
            .execute().use { it.code to it.body!!.string() }

    private fun get(url: String): Pair<Int, String> =
        http.newCall(Request.Builder().url(url).build()).execute().use { it.code to it.body!!.string() }

    @Test
    fun playlistPostedFromThePhoneIsHandedToTheApplyStepAndFinishesSetup() {
        val applied = mutableListOf<LanSetupPlaylistInput>()
        // Counted down by onFinished, which may run on another thread, so the test waits on it
        // with a timeout.
        val finished = CountDownLatch(1)
        val server = LanSetupServer(
            applyPlaylist = { input -> applied += input; LanSetupApplyResult(true, "Playlist saved.", finish = true) },
            listener = object : LanSetupServer.Listener() {
                override fun onFinished() = finished.countDown()
            },
        )
        // The cast fails the test if start did not return Ready.
        val ad = (server.start() as LanSetupStart.Ready).advertisement
        try {
            // Takes everything after the first t= in the page URL as the token.
            val token = ad.pageUrl.substringAfter("t=")
            val base = "http://${ad.lanAddress}:${ad.port}"
            assertEquals(200, get(ad.pageUrl).first)
            // A 32-character token that was not issued must get 403 and must not reach
            // applyPlaylist, as the single recorded input below shows.
            assertEquals(403, post("$base/api/playlist", """{"token":"${"x".repeat(32)}","type":"m3u","url":"http://p/x.m3u"}""").first)

            val (code, body) = post(
                "$base/api/playlist",
                """{"token":"$token","type":"xtream","label":"Home","portal":"http://portal.test","username":"u","password":"p"}""",
            )
            assertEquals(200, code)
            assertTrue(body, body.contains("Playlist saved."))
            // Only the accepted post reached applyPlaylist, with the type and username from its
            // JSON.
            assertEquals(listOf("xtream" to "u"), applied.map { it.type to it.username })
            // Waits up to five seconds for finish = true to reach onFinished.
            assertTrue(finished.await(5, TimeUnit.SECONDS))
            assertTrue(get("$base/api/status?t=$token").second.contains("complete"))
        } finally {
            // Runs even when an assertion fails, so the server is always stopped.
            server.stop()
        }
    }
}
