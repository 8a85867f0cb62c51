/*
 * Drives TemplateActivity from a real tap in MainActivity's grid, so the intent under test is the
 * one the launcher builds. One test checks the shown fields and that a second start plays the file
 * the video cache wrote. Another removes the active network and expects the warning dialog. The
 * last two toggle the collect menu item and read the CollectDao table and the item's icon resource
 * after each toggle. Each collect test un-collects again, leaving the table empty.
 */
package com.brinotia.hypnos.activity

import android.content.Intent
import android.net.ConnectivityManager
import android.view.View
import android.widget.TextView
import android.widget.VideoView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.brinotia.hypnos.HypnosApplication
import com.brinotia.hypnos.R
import com.brinotia.hypnos.TestServer
import com.brinotia.hypnos.forgetRoom
import com.brinotia.hypnos.data.AppDatabase
import com.brinotia.hypnos.db.CollectDao
import com.brinotia.hypnos.waitFor
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.io.File
import kotlin.concurrent.thread

/**
 * A template tapped in the launcher's grid shows its details and plays through the
 * video cache; its menu item collects and un-collects it.
 */
@RunWith(RobolectricTestRunner::class)
class TemplateActivityTest {

    @Before
    fun setUp() {
        // Only the first touch of TestServer matters here, so that its initialization runs before
        // any activity requests data.
        TestServer.url
    }

    /** Taps the template in MainActivity's first page and gives the intent that tap starts. */
    private fun tapInGrid(name: String): Intent {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val pager = main.findViewById<ViewPager>(R.id.view_pager)
        // Set inside the waitFor lambda, so after the wait it holds the cell found by the last
        // check.
        var cell: View? = null
        waitFor {
            val recycler = pager.getChildAt(0)?.findViewById<RecyclerView>(R.id.recycler_view)
            // Only laid-out children are searched, and the first whose name view matches is taken.
            cell = (0 until (recycler?.childCount ?: 0)).map { recycler!!.getChildAt(it) }
                .firstOrNull { it.findViewById<TextView>(R.id.effect_item_name).text == name }
            cell != null
        }
        cell!!.performClick()
        // Under Robolectric the tap starts no activity. nextStartedActivity returns the recorded
        // intent and removes it from the queue.
        return shadowOf(main).nextStartedActivity
    }

    private fun text(activity: TemplateActivity, id: Int) = activity.findViewById<TextView>(id).text.toString()

    private fun videoPath(activity: TemplateActivity) =
        shadowOf(activity.findViewById<VideoView>(R.id.video_view)).videoPath

    @Test
    fun tapShowsTheTemplateAndPlaysItThroughTheCache() {
        val intent = tapInGrid("旅行相册")
        assertEquals(TemplateActivity::class.java.name, intent.component!!.className)
        val activity = Robolectric.buildActivity(TemplateActivity::class.java, intent).setup().get()
        assertEquals("旅行相册", text(activity, R.id.template_name))
        assertEquals("替换1段文字、1张照片和1段视频", text(activity, R.id.template_tip))
        // 00:15 is template 1's 15000 ms duration as minutes and seconds.
        assertEquals("00:15", text(activity, R.id.template_duration))
        val url = TestServer.url + "files/preview_1.mp4"
        // The first start plays the remote URL itself, because nothing is cached yet.
        assertEquals(url, videoPath(activity))
        assertNull(ShadowDialog.getLatestDialog())

        // Once the proxy has cached the video, the next start plays the local copy.
        waitFor { HypnosApplication.getProxy(activity).getProxyUrl(url) != url }
        val again = Robolectric.buildActivity(TemplateActivity::class.java, intent).setup().get()
        assertTrue(videoPath(again).startsWith(activity.cacheDir.path))
        // Byte equality with the served file shows that the cache holds the whole video, not just
        // a prefix.
        assertArrayEquals(File("stubs/data/files/preview_1.mp4").readBytes(), File(videoPath(again)).readBytes())
    }

    @Test
    fun withoutNetworkTheDialogSaysSo() {
        val intent = tapInGrid("旅行相册")
        val manager = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager::class.java)
        // With no active network info the activity raises its dialog during setup.
        shadowOf(manager).setActiveNetworkInfo(null)
        Robolectric.buildActivity(TemplateActivity::class.java, intent).setup()
        // getLatestDialog gives the most recently created dialog; the cast fails if it is not an
        // AlertDialog.
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertTrue(dialog.isShowing)
        assertEquals("请检查手机的移动网络或者wifi是否连接", dialog.findViewById<TextView>(android.R.id.message)!!.text)
    }

    @Test
    fun collectAddsThenRemovesTheRowAfterRoomIsOpen() {
        forgetRoom()
        val app = RuntimeEnvironment.getApplication()
        // The editor has opened Room's hypnos.db before the template is collected.
        thread { AppDatabase.getInstance(app).historyDao().getHistorys() }.join()
        assertTrue(app.getDatabasePath("hypnos.db").exists())

        val activity = Robolectric.buildActivity(TemplateActivity::class.java, tapInGrid("旅行相册")).setup().get()
        val menu = activity.findViewById<Toolbar>(R.id.toolbar).menu
        // A lambda, so each call reads the icon the menu item holds at that moment.
        val icon = { shadowOf(menu.findItem(R.id.collect).icon).createdFromResId }
        assertEquals(R.drawable.btn_collect, icon())

        menu.performIdentifierAction(R.id.collect, 0)
        // Collecting writes a single row whose content is template id 1.
        assertEquals(listOf(1), CollectDao(app).query().map { it.content.id })
        assertEquals(R.drawable.btn_collect_pre, icon())

        menu.performIdentifierAction(R.id.collect, 0)
        assertEquals(0, CollectDao(app).query().size)
        assertEquals(R.drawable.btn_collect, icon())
    }

    @Test
    fun reopenedCollectedTemplateShowsTheFilledStar() {
        val app = RuntimeEnvironment.getApplication()
        val intent = tapInGrid("旅行相册")
        // The second activity, started from the same intent, must learn from the table that the
        // template is already collected.
        val first = Robolectric.buildActivity(TemplateActivity::class.java, intent).setup().get()
        first.findViewById<Toolbar>(R.id.toolbar).menu.performIdentifierAction(R.id.collect, 0)

        val menu = Robolectric.buildActivity(TemplateActivity::class.java, intent).setup().get()
            .findViewById<Toolbar>(R.id.toolbar).menu
        assertEquals(R.drawable.btn_collect_pre, shadowOf(menu.findItem(R.id.collect).icon).createdFromResId)
        // Un-collecting from the new activity empties the table again.
        menu.performIdentifierAction(R.id.collect, 0)
        assertEquals(0, CollectDao(app).query().size)
        assertEquals(R.drawable.btn_collect, shadowOf(menu.findItem(R.id.collect).icon).createdFromResId)
    }
}
