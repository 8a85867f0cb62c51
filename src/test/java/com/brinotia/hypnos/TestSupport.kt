package com.brinotia.hypnos

import android.content.Intent
import android.os.Looper
import com.brinotia.hypnos.activity.TemplateEditorActivity
import com.brinotia.hypnos.data.AppDatabase
import com.brinotia.hypnos.data.HistoryRepository
import hypnos.stub.StubServer
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.net.URL
import java.time.Duration

/**
 * The stand-in server, started once per test JVM on a free port; the app reaches it through its
 * "hypnos.server" setting, which is set before HyponsClient is first used.
 */
object TestServer {
    private var mServer: StubServer? = null
    private var mPort = 0

    val url: String
        get() = System.getProperty("hypnos.server") ?: start()

    @Synchronized
    fun start(): String {
        val server = StubServer.start(mPort)
        mServer = server
        mPort = java.net.URI(server.url()).port
        System.setProperty("hypnos.server", server.url())
        return server.url()
    }

    /** The design map the server last got to render, as the app sent it. */
    fun sentDesignMap() = java.io.File(System.getProperty("java.io.tmpdir"), "hypnos-stub/last-designmap.json").readText()

    /**
     * Stops the server, so the app's next request fails; start() brings it back on the same port.
     */
    fun stop() {
        mServer?.stop()
    }
}

/**
 * Runs the main looper, 50 ms of its clock at a time, until the condition holds; RxJava's I/O
 * threads post their results there.
 */
fun waitFor(timeoutMs: Long = 15000, condition: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (true) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        if (condition()) return
        if (System.currentTimeMillis() > end) throw AssertionError("timed out")
        Thread.sleep(20)
    }
}

/**
 * AppDatabase and HistoryRepository keep their instance for the process, which under Robolectric
 * outlives each test's data folder: forgetting them gives the test an install of its own.
 */
fun forgetRoom() {
    for (type in listOf(AppDatabase::class.java, HistoryRepository::class.java)) {
        type.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
    }
}

/**
 * The editor on template 1 (the full design map) with the extra TemplateActivity passes, the
 * template as the server lists it, once its rows are built.
 */
fun openEditor(): TemplateEditorActivity {
    val dms = JSONObject(URL(TestServer.url + "template").readText()).getJSONArray("dms")
    val item = (0 until dms.length()).map { dms.getJSONObject(it) }.first { it.getInt("id") == 1 }
    val intent = Intent(RuntimeEnvironment.getApplication(), TemplateEditorActivity::class.java)
        .putExtra("template", item.toString())
    val editor = Robolectric.buildActivity(TemplateEditorActivity::class.java, intent).setup().get()
    waitFor { editor.mValue != null }
    return editor
}
