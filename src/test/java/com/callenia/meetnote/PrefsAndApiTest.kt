/*
 * Robolectric tests of how start-up treats a saved server address, and of how Api builds error
 * messages from responses served by a MockWebServer.
 */
package com.callenia.meetnote

import android.content.Context
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PrefsAndApiTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()

    private fun startWithSavedServer(url: String): String {
        // commit writes the entry at once, so it is in place before the activity starts.
        context.getSharedPreferences("meetnote", 0).edit().putString("server_url", url).commit()
        // Clears Prefs' cached preferences field by reflection, holding no instance (set(null,
        // …)), so start-up reads the entry just written instead of an earlier copy.
        Prefs::class.java.getDeclaredField("sp").apply { isAccessible = true }.set(null, null)
        // Launching and closing MainActivity runs the start-up path whose effect on the address is
        // under test.
        ActivityScenario.launch<MainActivity>(mainIntent()).close()
        return Prefs.serverUrl
    }

    @Test
    fun startReplacesOnlyTheOldServerAddress() {
        // The first address is replaced with DEFAULT_SERVER, while any other saved address is left
        // as it was.
        assertEquals(Prefs.DEFAULT_SERVER, startWithSavedServer("http://203.0.113.10:8000"))
        assertEquals("http://127.0.0.1:9", startWithSavedServer("http://127.0.0.1:9"))
    }

    @Test
    fun errorMessagesComeFromTheDetailOrFallBackToTheStatus() {
        val server = MockWebServer()
        // The three responses are served in order, one to each of the three calls in the loop.
        server.enqueue(MockResponse().setResponseCode(404).setBody("""{"detail":"会话不存在"}"""))
        server.enqueue(MockResponse().setResponseCode(502).setBody("<html>Bad Gateway</html>"))
        server.enqueue(MockResponse().setResponseCode(500).setBody("""{"detail":""}"""))
        server.start()
        Prefs.init(context)
        // server.url("/") ends with a slash; it is stored without that slash.
        Prefs.serverUrl = server.url("/").toString().trimEnd('/')
        for (expected in listOf("会话不存在", "服务器返回 502", "服务器返回 500")) {
            // A non-empty detail becomes the message; a body that is not JSON, or an empty detail,
            // falls back to "服务器返回" followed by the status code.
            assertEquals(expected, assertThrows(ApiException::class.java) { runBlocking { Api.config() } }.message)
        }
        server.shutdown()
    }
}
