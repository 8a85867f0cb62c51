package com.brinotia.hypnos.activity

import android.content.Intent
import android.view.View
import android.widget.VideoView
import androidx.appcompat.widget.Toolbar
import com.brinotia.hypnos.R
import com.brinotia.hypnos.TestServer
import com.brinotia.hypnos.waitFor
import com.liulishuo.okdownload.OkDownloadProvider
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowStatFs
import org.robolectric.shadows.ShadowToast
import java.io.File

/**
 * The created video plays, and "done" saves the server's file with okdownload into the
 * folder the activity names, behind the progress overlay.
 */
@RunWith(RobolectricTestRunner::class)
class TemplateVideoPreviewActivityTest {

    @Before
    fun setUp() {
        TestServer.url
        // okdownload takes its context from its own provider, which Android creates at process
        // start; Robolectric creates manifest providers only when asked for them.
        Robolectric.setupContentProvider(OkDownloadProvider::class.java, "com.brinotia.hypnos.com.liulishuo.okdownload")
    }

    private fun open(url: String): TemplateVideoPreviewActivity {
        val intent = Intent(RuntimeEnvironment.getApplication(), TemplateVideoPreviewActivity::class.java)
            .putExtra("template_id", 1)
            .putExtra("template_video", url)
            .putExtra("template_width", 720)
            .putExtra("template_height", 1280)
            .putExtra("template_snap_shot", TestServer.url + "files/output.png")
        return Robolectric.buildActivity(TemplateVideoPreviewActivity::class.java, intent).setup().get()
    }

    @Test
    fun doneSavesTheServersVideoOnceAndHidesTheOverlay() {
        val url = TestServer.url + "files/output.mp4"
        // The folder the activity downloads into; the file takes the url's name.
        val saved = File("/sdcard/DCIM/output.mp4")
        saved.parentFile!!.mkdirs()
        saved.delete()
        // okdownload checks the free space there first; StatFs reports none unless told.
        ShadowStatFs.registerStats(saved.parentFile, 100, 100, 100)
        val activity = open(url)
        assertEquals(url, shadowOf(activity.findViewById<VideoView>(R.id.video_view)).videoPath)

        val overlay = activity.findViewById<View>(R.id.progress_bar_layout)
        val menu = activity.findViewById<Toolbar>(R.id.toolbar).menu
        menu.performIdentifierAction(R.id.done, 0)
        assertEquals(View.VISIBLE, overlay.visibility)
        // A second tap while the overlay shows starts nothing: one download, one toast.
        menu.performIdentifierAction(R.id.done, 0)
        val expected = File("stubs/data/files/output.mp4").readBytes()
        waitFor { overlay.visibility == View.GONE && saved.length() == expected.size.toLong() }
        // A second download would end with a toast of its own: give it the time to come.
        runCatching { waitFor(300) { ShadowToast.shownToastCount() > 1 } }
        assertEquals(1, ShadowToast.shownToastCount())
        assertEquals("导出完成", ShadowToast.getTextOfLatestToast())
        assertArrayEquals(expected, saved.readBytes())
        saved.delete()
    }

    @Test
    fun aFailedDownloadIsNotReportedAsDone() {
        File("/sdcard/DCIM").mkdirs()
        ShadowStatFs.registerStats("/sdcard/DCIM", 100, 100, 100)
        val activity = open(TestServer.url + "files/missing.mp4")
        activity.findViewById<Toolbar>(R.id.toolbar).menu.performIdentifierAction(R.id.done, 0)
        waitFor { activity.findViewById<View>(R.id.progress_bar_layout).visibility == View.GONE }
        assertEquals("导出失败", ShadowToast.getTextOfLatestToast())
    }
}
