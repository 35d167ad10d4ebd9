/*
 * Loads the IPTV catalogue from the catalog server in AppTestSupport.standIns, then checks that
 * the same result comes back once the URL points where nothing answers. tearDown sets
 * ralrelor.catalog.url back to the catalog server's URL, because the test overwrites it.
 */
package com.ralrelor.tv.core.playlist

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.ralrelor.tv.AppTestSupport
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class IptvCatalogApiTest {
    private val catalog = AppTestSupport.standIns.catalog

    @After
    fun tearDown() {
        System.setProperty("ralrelor.catalog.url", catalog.catalogUrl())
    }

    @Test
    fun loadsTheCatalogueAndKeepsTheLastCopyForWhenItIsUnreachable() = runBlocking {
        val api = IptvCatalogApi(ApplicationProvider.getApplicationContext<Context>())
        val loaded = api.load()
        assertEquals(listOf("GB", "DE"), loaded.countries.map { it.code })
        // Every source of every country must use a URL under the server's streams prefix.
        assertTrue(loaded.countries.flatMap { it.sources }.all { it.url.startsWith(catalog.streamsPrefix()) })

        // Unreachable: the copy kept from the last load stands in.
        System.setProperty("ralrelor.catalog.url", "http://127.0.0.1:1/iptvsources/catalog.json")
        // The same api instance must return a value equal to the earlier load, so the kept copy
        // matches what was fetched.
        assertEquals(loaded, api.load())
    }
}
