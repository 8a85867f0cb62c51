/*
 * Exercises TemplateEditorActivity on template 1 fetched through HyponsClient. It checks how the
 * activity loads the design map, builds one row per user element, and hands data to
 * MediaSelectActivity, text popups, the render call and Room. setUp takes the map key as the
 * second comma-separated part of the item's designmap field and deletes that key in Room, as
 * tearDown does again. Tests either let the activity download the map or store a changed copy
 * before open. They read the activity's parsed map back through mValue.
 */
package com.brinotia.hypnos.activity

import android.content.Intent
import android.graphics.RectF
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.VideoView
import com.brinotia.hypnos.HypnosApplication
import com.brinotia.hypnos.HyponsClient
import com.brinotia.hypnos.R
import com.brinotia.hypnos.TestServer
import com.brinotia.hypnos.data.AppDatabase
import com.brinotia.hypnos.data.Designmap
import com.brinotia.hypnos.data.InjectorUtils
import com.brinotia.hypnos.data.Upload
import com.brinotia.hypnos.entity.TemplateItem
import com.brinotia.hypnos.view.RangeSeekBar
import com.brinotia.hypnos.view.TemplateImageView
import com.brinotia.hypnos.view.TimeScaleView
import com.brinotia.hypnos.viewmodels.DesignmapEditorModel
import com.brinotia.hypnos.waitFor
import com.google.gson.GsonBuilder
import io.reactivex.plugins.RxJavaPlugins
import io.reactivex.schedulers.TestScheduler
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.time.Duration
import java.util.concurrent.Callable
import java.util.concurrent.Executors

/**
 * The editor opened as TemplateActivity opens it, on template 1 (designmap_1:
 * rows text1, image1, video1) of the stand-in server.
 */
@RunWith(RobolectricTestRunner::class)
class TemplateEditorActivityTest {

    /**
     * Serialises the template extra and parses stored history content with one date pattern, so
     * date fields survive both directions.
     */
    private val mGson = GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").create()
    private lateinit var mItem: TemplateItem
    private lateinit var mKey: String

    @Before
    fun setUp() {
        TestServer.url
        this.mItem = HyponsClient().api.template().blockingFirst().dms.first { it.id == 1 }
        // For a designmap field "a,b,c" the key is "b".
        this.mKey = this.mItem.designmap.split(",")[1]
        // Deleting first means every test starts with no stored map, whatever an earlier run left.
        room { it.designmapDao().deleteDesignmap(this.mKey) }
    }

    /** The database outlives the test, so the maps stored here don't reach other tests. */
    @After
    fun tearDown() {
        room { it.designmapDao().deleteDesignmap(this.mKey) }
    }

    /** Room refuses the main thread, so the test's queries run on another one. */
    private fun <T> room(query: (AppDatabase) -> T): T = ROOM.submit(Callable {
        query(AppDatabase.getInstance(RuntimeEnvironment.getApplication()))
    }).get()

    private fun open(item: TemplateItem = this.mItem): TemplateEditorActivity {
        val intent = Intent(RuntimeEnvironment.getApplication(), TemplateEditorActivity::class.java)
            .putExtra("template", this.mGson.toJson(item))
        return Robolectric.buildActivity(TemplateEditorActivity::class.java, intent).setup().get()
    }

    private fun rows(activity: TemplateEditorActivity, count: Int = 3): LinearLayout {
        // Rows are built asynchronously. The default of 3 matches the map's three elements, and a
        // map with an added element passes 4.
        val rows = activity.findViewById<LinearLayout>(R.id.resource_layout)
        waitFor { rows.childCount == count }
        return rows
    }

    /** The server's design map, to store changed copies of it in the Room cache. */
    private fun serverMap() = JSONObject(HyponsClient().ossApi.downloadDesignMap(this.mKey).blockingFirst().string())

    private fun stored() = room { it.designmapDao().getDesignmap(this.mKey) }

    private fun store(map: JSONObject, flag: Int) = room {
        // Delete then insert replaces any stored map for the key, whatever conflict rule the DAO's
        // insert has.
        it.designmapDao().deleteDesignmap(this.mKey)
        it.designmapDao().insertDesignmap(Designmap(map.toString(), flag, this.mKey))
    }

    @Suppress("UNCHECKED_CAST")
    private fun boxes(preview: TemplateImageView, field: String) =
        TemplateImageView::class.java.getDeclaredField(field).apply { isAccessible = true }.get(preview) as List<RectF>

    /**
     * mValue is the design map the activity parsed; !! fails if it has not loaded yet.
     */
    private fun value(activity: TemplateEditorActivity) = activity.mValue!!

    private fun text(row: View, id: Int) = row.findViewById<TextView>(id).text.toString()

    @Test
    fun opensTheServerMapAndSelectsRows() {
        val activity = open()
        val rows = rows(activity)
        // The downloaded map is stored in the background, so the test waits before reading the
        // flag.
        waitFor { stored() != null }
        assertEquals(1, stored()!!.flag)
        // Both sides go through JSONObject.toString, so the stored string's formatting does not
        // affect the comparison.
        assertEquals(value(activity).toString(), JSONObject(stored()!!.content).toString())
        assertEquals(listOf("字", "图/视", "图/视"), (0..2).map { text(rows.getChildAt(it), R.id.resource_text) })
        // The letter thumb shows the first character of the text1 element's value.
        assertEquals("我", text(rows.getChildAt(0), R.id.text_thumb))
        // text1's two actions are two marks on its bar
        val bar = rows.getChildAt(0).findViewById<RangeSeekBar>(R.id.resource_progress_bar)
        // One range per action: the start and end times come back as parallel lists in
        // milliseconds.
        assertEquals(listOf(0, 13000), bar.selectedMinValue)
        assertEquals(listOf(3000, 15000), bar.selectedMaxValue)
        val scale = activity.findViewById<TimeScaleView>(R.id.time_scale_view)
        // 150 for this template of 15000 ms, read from the private field by reflection.
        assertEquals(150, TimeScaleView::class.java.getDeclaredField("mMax").apply { isAccessible = true }.get(scale))
        // the first row is selected: its tip shows and the template video plays
        val tip = activity.findViewById<TextView>(R.id.resource_tip)
        assertEquals("输入标题，最多8个字", tip.text.toString())
        val video = shadowOf(activity.findViewById<VideoView>(R.id.server_resource_video_view))
        assertEquals(this.mItem.video, video.videoPath)

        val proxy = HypnosApplication.getProxy(activity)
        // Waits until the proxy gives a non-http path for the template video, so each selection
        // below is expected to play that proxied path.
        waitFor { !proxy.getProxyUrl(this.mItem.video).startsWith("http") }
        val preview = activity.findViewById<TemplateImageView>(R.id.preview)
        val model = InjectorUtils.provideDesignmapEditor(activity).create(DesignmapEditorModel::class.java)
        for ((index, name) in listOf(1 to "image1", 2 to "video1")) {
            // Clicking a row's bar selects that row; its tip then comes from the element with the
            // same index in userElements.
            rows.getChildAt(index).findViewById<RangeSeekBar>(R.id.resource_progress_bar).performClick()
            assertEquals(value(activity).getJSONArray("userElements").getJSONObject(index).getString("tip"), tip.text.toString())
            assertEquals(proxy.getProxyUrl(this.mItem.video), video.videoPath)
            assertTrue(preview.width > 0)
            // getElementPoints maps the element's boxes from the 720×1280 template onto the
            // preview's size. Its first list must equal the preview's start boxes and its second
            // the end boxes.
            val expected = model.getElementPoints(value(activity), name, 720, 1280, preview.width, preview.height)
            assertTrue(expected.first.isNotEmpty())
            assertEquals(expected.first, boxes(preview, "mRectFs"))
            assertEquals(expected.second, boxes(preview, "mEndRectFs"))
        }
    }

    @Test
    fun designmapFlagDecidesBetweenRoomAndServer() {
        // Here the designmap field is the bare key with nothing to split, and the activity answers
        // with a toast.
        open(TemplateItem(1, "", "", "", "", 720, 1280, 15000, this.mKey, ""))
        assertEquals("设计图没有是否更新标志", ShadowToast.getTextOfLatestToast())

        // A stored map with the asked flag is used as it is, with the server gone; its video1
        // was uploaded from this device, so the local file shows beside the template. It has no
        // resource map, so image1 keeps its placeholder.
        val map = serverMap()
        map.remove("resource")
        val uploaded = TestServer.url + "hypnos/editor-clip.mp4"
        map.getJSONArray("userElements").getJSONObject(0).put("value", "旧的标题")
        map.getJSONArray("userElements").getJSONObject(2).put("value", uploaded)
        store(map, 1)
        // The Upload row pairs a device path with the uploaded URL; the third row finds its local
        // file through it.
        room { it.uploadDao().insert(Upload("/sdcard/DCIM/clip.mp4", uploaded)) }
        TestServer.stop()
        try {
            val activity = open()
            val rows = rows(activity)
            assertEquals("旧", text(rows.getChildAt(0), R.id.text_thumb))
            rows.getChildAt(2).findViewById<RangeSeekBar>(R.id.resource_progress_bar).performClick()
            val local = activity.findViewById<VideoView>(R.id.local_resource_video_view)
            // The local video is set asynchronously after the row is selected, so it is waited
            // for.
            waitFor { shadowOf(local).videoPath == "/sdcard/DCIM/clip.mp4" }
            assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.local_resource_layout).visibility)
        } finally {
            TestServer.start()
        }

        // A lower stored flag downloads the map again and replaces the stored one.
        store(map, 0)
        assertEquals("我", text(rows(open()).getChildAt(0), R.id.text_thumb))
        // The downloaded replacement is stored in the background after the map is shown.
        waitFor { stored()!!.flag == 1 }
        assertEquals(serverMap().toString(), JSONObject(stored()!!.content).toString())
    }

    @Test
    fun letterThumbEditsEveryElementOfThatName() {
        val map = serverMap()
        val elements = map.getJSONArray("userElements")
        // Appending a copy of the text1 element gives a fourth row with the same name.
        elements.put(JSONObject(elements.getJSONObject(0).toString()))
        store(map, 1)
        val activity = open()
        val rows = rows(activity, 4)
        fun popup(row: Int): View {
            rows.getChildAt(row).findViewById<TextView>(R.id.text_thumb).performClick()
            // Clicking the letter thumb opens a PopupWindow, whose content Robolectric exposes as
            // the latest popup.
            return shadowOf(activity.application).latestPopupWindow.contentView
        }
        fun values() = (0..3).map { value(activity).getJSONArray("userElements").getJSONObject(it).getString("value") }

        var pop = popup(0)
        assertEquals("我的旅行", pop.findViewById<EditText>(R.id.pop_editor_text).text.toString())
        pop.findViewById<EditText>(R.id.pop_editor_text).setText("海边假期")
        // Cancel discards the edit: both the element's value and the thumb stay as they were.
        pop.findViewById<View>(R.id.cancel).performClick()
        assertEquals("我的旅行", values()[0])
        assertEquals("我", text(rows.getChildAt(0), R.id.text_thumb))

        // the second text1 row: both text1 elements take the text, this row shows its letter
        pop = popup(3)
        pop.findViewById<EditText>(R.id.pop_editor_text).setText("海边假期")
        pop.findViewById<View>(R.id.confirm).performClick()
        // Only the text1 elements change; image1 and video1 keep their ## placeholders.
        assertEquals(listOf("海边假期", "##image1", "##video1", "海边假期"), values())
        assertEquals("海", text(rows.getChildAt(3), R.id.text_thumb))
    }

    @Test
    fun thumbHandsActionTimesAndTransitionToMediaSelect() {
        val activity = open()
        val rows = rows(activity)
        fun pick(index: Int): Intent {
            rows.getChildAt(index).findViewById<View>(R.id.resource_thumb).performClick()
            // nextStartedActivity removes the intent it returns, so each pick reads its own.
            return shadowOf(activity).nextStartedActivity
        }
        val image = pick(1)
        assertEquals(MediaSelectActivity::class.java.name, image.component!!.className)
        assertEquals("t2dslide", image.getStringExtra("transition"))
        // start_time and cut_video_duration are in milliseconds and come from the image1 element's
        // action.
        assertEquals(3000, image.getIntExtra("start_time", -1))
        assertEquals(5000, image.getIntExtra("cut_video_duration", -1))
        val video = pick(2)
        // The video row has no transition, so the key is left out rather than set to an empty
        // value.
        assertFalse(video.hasExtra("transition"))
        // video1's option lists "video" after the two default types
        assertEquals("image,video,video", video.getStringExtra("allow_type"))
        // text1 acts at 0-3000 and 13000-15000: earliest start, latest end
        val text = pick(0)
        assertEquals(0, text.getIntExtra("start_time", -1))
        assertEquals(15000, text.getIntExtra("cut_video_duration", -1))
    }

    @Test
    fun exportSendsTheMapStoresHistoryAndOpensThePreview() {
        val activity = open()
        rows(activity)
        val export = activity.findViewById<Button>(R.id.export)
        // The render call waits on a held I/O scheduler, so the label is read before its answer.
        val io = TestScheduler()
        // Schedulers.io() calls made during the click get the held scheduler, so the render
        // request does not run until triggerActions.
        RxJavaPlugins.setIoSchedulerHandler { io }
        try {
            export.performClick()
        } finally {
            // Reset straight after the click: the request already holds the test scheduler, and
            // later code gets the real I/O scheduler back.
            RxJavaPlugins.reset()
        }
        assertFalse(export.isEnabled)
        // Advances the main looper by 100 ms so the label's timed progress update runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        // Passing the text as the message shows the actual label if the pattern does not match.
        assertTrue(export.text.toString(), export.text.matches(Regex("生成中 \\d+%")))
        // Releasing the scheduler lets the render request reach the server.
        io.triggerActions()

        waitFor { shadowOf(activity).peekNextStartedActivity() != null }
        val edited = value(activity).toString()
        // The server received exactly the map the activity holds.
        assertEquals(edited, TestServer.sentDesignMap())
        val output = TestServer.url + "files/output.mp4"
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(TemplateVideoPreviewActivity::class.java.name, intent.component!!.className)
        assertEquals(output, intent.getStringExtra("template_video"))
        assertEquals(720, intent.getIntExtra("template_width", 0))
        assertEquals(1280, intent.getIntExtra("template_height", 0))
        // The preview gets the template's own snapshot, while the history entry below stores
        // output.png.
        assertEquals(this.mItem.snapshot, intent.getStringExtra("template_snap_shot"))
        assertEquals("旅行相册", intent.getStringExtra("template_name"))
        assertEquals("制作", export.text.toString())
        assertTrue(export.isEnabled)

        waitFor { room { it.historyDao().getHistorys() }.any { it.effect == edited } }
        // History is written in the background. last picks the newest entry with this map, in case
        // earlier runs left others with the same content.
        val history = room { it.historyDao().getHistorys() }.last { it.effect == edited }
        val item = this.mGson.fromJson(history.content, TemplateItem::class.java)
        assertEquals(1, history.hid)
        assertEquals(output, item.video)
        assertEquals(TestServer.url + "files/output.png", item.snapshot)
    }

    @Test
    fun failedExportResetsTheButton() {
        val activity = open()
        rows(activity)
        val export = activity.findViewById<Button>(R.id.export)
        // With the server stopped the render request fails.
        TestServer.stop()
        try {
            export.performClick()
            assertFalse(export.isEnabled)
            waitFor { export.isEnabled }
            assertEquals("制作", export.text.toString())
            // A failed export opens no preview.
            assertNull(shadowOf(activity).nextStartedActivity)
        } finally {
            TestServer.start()
        }
    }

    private companion object {
        /**
         * One executor shared by all test instances, because JUnit creates a new instance for each
         * test.
         */
        val ROOM = Executors.newSingleThreadExecutor()
    }
}
