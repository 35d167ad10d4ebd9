/*
 * Parses a small M3U text with M3uApi.parse and checks categories, stream names, tvg ids, logos
 * and URLs. It also checks per-channel request headers, which streamHeadersFromRaw reads back from
 * each stream's raw JSON.
 */
package com.ralrelor.tv.core.playlist

import org.junit.Assert.assertEquals
import org.junit.Test

class M3uApiTest {
    @Test
    fun parsesGroupsChannelsAndPerChannelHeaders() {
        // The second entry has a comma inside its quoted group-title and in its name, and neither
        // may split. The third has no group-title and takes its group from #EXTGRP.
        val parsed = M3uApi.parse(
            """
            #EXTM3U url-tvg="http://guide.example/epg.xml"
            #EXTINF:-1 tvg-id="news.one" tvg-logo="http://logo.example/n.png" group-title="News",News One
            http://media.example/news1.ts
            #EXTINF:-1 tvg-id="" group-title="Sports, Live",Sport, The Channel
            #EXTVLCOPT:http-user-agent=Box/1.0
            #EXTVLCOPT:http-referrer=http://ref.example/
            http://media.example/sport.ts
            #EXTINF:-1,Loose Channel
            #EXTGRP:News
            http://media.example/loose.ts
            """.trimIndent(),
        )

        // Categories keep first-seen order, and News appears once although two entries use it.
        assertEquals(listOf("News", "Sports, Live"), parsed.categories.map { it.name })
        val (news, sport, loose) = parsed.streams
        assertEquals(listOf("News One", "Sport, The Channel", "Loose Channel"), parsed.streams.map { it.name })
        // An empty tvg-id is read as null, the same as a missing one.
        assertEquals(listOf("news.one", null, null), parsed.streams.map { it.epgChannelId })
        assertEquals("http://logo.example/n.png", news.icon)
        assertEquals("http://media.example/sport.ts", sport.directSource)
        // The #EXTGRP:News line puts the loose channel in the same category as News One.
        assertEquals(news.categoryId, loose.categoryId)
        assertEquals(parsed.categories[1].categoryId, sport.categoryId)
        // The http-user-agent and http-referrer options become User-Agent and Referer headers for
        // the stream they precede.
        assertEquals(
            mapOf("User-Agent" to "Box/1.0", "Referer" to "http://ref.example/"),
            M3uApi.streamHeadersFromRaw(sport.rawJson),
        )
        // A stream without options gets an empty map.
        assertEquals(emptyMap<String, String>(), M3uApi.streamHeadersFromRaw(news.rawJson))
    }
}
