package com.callenia.meetnote

import android.content.Context
import android.content.Intent
import android.os.Looper
import android.view.Choreographer
import androidx.compose.ui.platform.AndroidUiDispatcher
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.rules.ActivityScenarioRule
import com.callenia.meetnote.stub.StubServer
import kotlin.coroutines.ContinuationInterceptor
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.rules.TestRule
import org.robolectric.Shadows.shadowOf

/** Starts the stub server in-process and points the app's own settings (Prefs) at it. */
class StubRule(private val key: String = "") : ExternalResource() {
    lateinit var server: StubServer
    val store get() = server.store

    public override fun before() {
        server = StubServer(key).start()
        // Compose's AndroidUiDispatcher.Main lives as long as the JVM. A test that ends with its
        // callback posted leaves it waiting for a message Robolectric has since dropped, and state
        // written off the main thread stops reaching the screen; run what it holds.
        val ui = AndroidUiDispatcher.Main[ContinuationInterceptor]!!
        (ui.javaClass.getDeclaredField("dispatchCallback").apply { isAccessible = true }.get(ui) as Choreographer.FrameCallback).doFrame(System.nanoTime())
        // Prefs is a process-wide object: forget the previous test's preferences.
        Prefs::class.java.getDeclaredField("sp").apply { isAccessible = true }.set(null, null)
        Prefs.init(ApplicationProvider.getApplicationContext<Context>())
        Prefs.serverUrl = server.url
        Prefs.apiKey = key
        RecorderState.status.value = RecorderState.Status.IDLE
        RecorderState.reset()
    }

    /** Answers requests whose path starts with [prefix] [ms] milliseconds late. */
    fun slow(prefix: String, ms: Long = 300) {
        val mock = StubServer::class.java.getDeclaredField("server").apply { isAccessible = true }.get(server) as MockWebServer
        val served = mock.dispatcher
        mock.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse =
                served.dispatch(request).also { if (request.path!!.startsWith(prefix)) Thread.sleep(ms) }
        }
    }

    public override fun after() {
        // Calls still running when the activity closed get their answer, and what their callers
        // post (a toast) runs here: posted after this test, it would run in the next one's setup.
        val end = System.currentTimeMillis() + 10_000
        while (Api.client.dispatcher.runningCallsCount() > 0 && System.currentTimeMillis() < end) Thread.sleep(10)
        repeat(10) { Thread.sleep(10); shadowOf(Looper.getMainLooper()).idle() }
        server.shutdown()
    }
}

fun mainIntent(): Intent = Intent(Intent.ACTION_MAIN).setClassName("com.callenia.meetnote", "com.callenia.meetnote.MainActivity")

typealias AppRule = AndroidComposeTestRule<ActivityScenarioRule<MainActivity>, MainActivity>

/** MainActivity started by [intent] through its real start, after the stub is up. */
fun appRule(intent: Intent = mainIntent()): AppRule = AndroidComposeTestRule(ActivityScenarioRule(intent)) { r ->
    var a: MainActivity? = null
    r.scenario.onActivity { a = it }
    a!!
}

fun chain(stub: StubRule, app: TestRule): RuleChain = RuleChain.outerRule(stub).around(app)

/** Waits for the server's answer to show: network calls run off the main thread. */
fun ComposeTestRule.waitForText(text: String, substring: Boolean = false, timeout: Long = 10_000) =
    waitUntil(timeout) { onAllNodes(hasText(text, substring = substring)).fetchSemanticsNodes().isNotEmpty() }

/** Delivers a new intent to the running activity, as the system does for singleTask. */
fun AppRule.newIntent(intent: Intent) = runOnUiThread {
    android.app.Activity::class.java.getDeclaredMethod("onNewIntent", Intent::class.java)
        .apply { isAccessible = true }.invoke(activity, intent)
}
