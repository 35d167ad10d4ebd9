package com.ralrelor.tv

import androidx.mediarouter.media.MediaRouter
import com.ralrelor.tv.core.RalreLorCore
import com.ralrelor.tv.core.data.db.RalreLorDatabase
import org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin

/**
 * Each test starts as a new app process would: Robolectric keeps one class loader for the tests of
 * a class, so the process-wide database and core of the previous test are dropped before the next
 * test's application is created, and so is androidx.mediarouter's router (the platform router under
 * it is reset between tests).
 */
class FreshProcessPlugin : TestEnvironmentLifecyclePlugin {
    override fun onSetupApplicationState() {
        val db = field(RalreLorDatabase::class.java)
        (db.get(null) as RalreLorDatabase?)?.let { runCatching { it.close() } }
        db.set(null, null)
        field(RalreLorCore::class.java).set(null, null)
        MediaRouter::class.java.getDeclaredField("sGlobal").apply { isAccessible = true }.set(null, null)
    }

    private fun field(owner: Class<*>) = owner.getDeclaredField("instance").apply { isAccessible = true }
}
