/*
 * The start (host's part): launches MainActivity in Robolectric, with the app's server setting
 * pointed at a server on 127.0.0.1 — the given -Dserver, else the stub started in-process — and
 * writes a PNG screenshot of what is on screen. -Dtab=N passes the `tab` extra.
 *   mvn -q test -Dtest=StartApp -Dtab=1 [-Dserver=http://127.0.0.1:8000] [-Dout=target/screenshots/start.png]
 */
package com.callenia.meetnote

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.os.Handler
import android.os.Looper
import android.view.PixelCopy
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.callenia.meetnote.stub.StubServer
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h800dp-xhdpi")
class StartApp {
    @Test
    fun start() {
        val server = System.getProperty("server")?.takeIf { it.isNotBlank() } ?: StubServer().start().url
        val context = ApplicationProvider.getApplicationContext<Context>()
        Prefs.init(context)
        Prefs.serverUrl = server
        val intent = Intent(context, MainActivity::class.java).putExtra(MainActivity.EXTRA_TAB, (System.getProperty("tab") ?: "0").toInt())
        ActivityScenario.launch<MainActivity>(intent).onActivity { activity ->
            // Let the first screen load its data from the server.
            repeat(20) { Thread.sleep(100); shadowOf(Looper.getMainLooper()).idle() }
            val window = activity.window
            val bitmap = Bitmap.createBitmap(window.decorView.width, window.decorView.height, Bitmap.Config.ARGB_8888)
            PixelCopy.request(window, bitmap, {}, Handler(Looper.getMainLooper()))
            shadowOf(Looper.getMainLooper()).idle()
            val out = File(System.getProperty("out") ?: "target/screenshots/start.png").apply { parentFile?.mkdirs() }
            out.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("MeetNote on $server: screenshot ${out.absolutePath}")
        }
    }
}
