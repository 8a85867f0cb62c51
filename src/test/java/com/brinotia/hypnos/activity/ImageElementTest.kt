/*
 * Walks an image element of the editor's template through replacement under Robolectric.
 * openEditor loads template 1, a tap on a row's thumb starts MediaSelectActivity for a result, and
 * that result is handed back with receiveResult. The first test chains the real picker, the uCrop
 * activity and MediaEditorActivity, passing each started intent and its result on by hand; the
 * other tests answer the picker directly through pickImage. Each test checks the editor's mValue
 * JSON, both userElements and the options of elements, and where it matters the file or design map
 * the server received. Stopping the server, or swapping RxJava's io scheduler for a TestScheduler,
 * sets up the failing and waiting exports.
 */
package com.brinotia.hypnos.activity

import android.app.Activity
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.database.Cursor
import android.database.MatrixCursor
import android.graphics.Bitmap
import android.net.Uri
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.brinotia.hypnos.R
import com.brinotia.hypnos.TestServer
import com.brinotia.hypnos.openEditor
import com.brinotia.hypnos.waitFor
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.yalantis.ucrop.UCrop
import com.yalantis.ucrop.UCropActivity
import io.reactivex.plugins.RxJavaPlugins
import io.reactivex.schedulers.TestScheduler
import org.json.JSONObject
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
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.net.URL
import kotlin.concurrent.thread

/**
 * Replacing an image element, from the row's thumb through the picker, the crop and the
 * media editor to the upload on the stand-in server and the updated design map; then the upload
 * failure and a repeated upload.
 */
@RunWith(RobolectricTestRunner::class)
class ImageElementTest {

    /**
     * The device's MediaStore, reduced to one picture: image queries list [path], others nothing.
     */
    class PictureStore : ContentProvider() {
        /**
         * Set right after the provider is registered; every images query answers with this one
         * path.
         */
        var path = ""
        override fun onCreate() = true
        override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, order: String?): Cursor {
            // Any image query gets one row holding the path, and any other query gets an empty
            // cursor with the same columns.
            val cursor = MatrixCursor(projection ?: arrayOf("_data"))
            if (uri.path!!.contains("images")) cursor.addRow(arrayOf(path))
            return cursor
        }
        override fun getType(uri: Uri): String? = null
        override fun insert(uri: Uri, values: ContentValues?): Uri? = null
        override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0
        override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0
    }

    @Before
    fun setUp() {
        TestServer.url
    }

    private fun picture(name: String = "photo.png"): File {
        val file = File(RuntimeEnvironment.getApplication().cacheDir, name)
        // Writes a real 90x60 PNG, so the picker, crop and upload have decodable bytes; the file
        // name fixes the uploaded URL, hypnos/<name>.
        file.outputStream().use { Bitmap.createBitmap(90, 60, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        return file
    }

    /**
     * Index follows the editor rows: in template 1, row 1 is image1 and row 2 is video1, as the
     * tests below use them.
     */
    private fun userElement(editor: TemplateEditorActivity, index: Int) =
        editor.mValue!!.getJSONArray("userElements").getJSONObject(index)

    /**
     * Options are found by element name, not by index; first throws if no element has that name.
     */
    private fun options(editor: TemplateEditorActivity, name: String): JSONObject {
        val elements = editor.mValue!!.getJSONArray("elements")
        return (0 until elements.length()).map { elements.getJSONObject(it) }.first { it.getString("name") == name }.getJSONObject("options")
    }

    /** Taps the row's thumb and answers the picker at once with an image, as the picker would. */
    private fun pickImage(editor: TemplateEditorActivity, index: Int, path: String, filter: String? = null) {
        // Only the picker's result matters here, so the started intent is answered without running
        // MediaSelectActivity. The result carries type 0 with the path and, optionally,
        // filter_lut.
        editor.mResourceLayout.getChildAt(index).findViewById<View>(R.id.resource_thumb).performClick()
        val started = shadowOf(editor).nextStartedActivityForResult
        shadowOf(editor).receiveResult(started.intent, Activity.RESULT_OK,
            Intent().putExtra("type", 0).putExtra("video_path", path).putExtra("filter_lut", filter))
    }

    @Test
    fun replacesTheImageFromTheThumbToTheServer() {
        val photo = picture()
        // Registered under the authority media, which MediaStore content URIs use, so the picker's
        // image query reaches PictureStore.
        Robolectric.setupContentProvider(PictureStore::class.java, "media").path = photo.path
        val editor = openEditor()

        editor.mResourceLayout.getChildAt(1).findViewById<View>(R.id.resource_thumb).performClick()
        val pick = shadowOf(editor).nextStartedActivityForResult
        assertEquals(MediaSelectActivity::class.java.name, pick.intent.component!!.className)
        val extras = pick.intent.extras!!
        // The row passes the picker 720x960 bounds, 3000 as start time and 5000 as cut duration.
        assertEquals(listOf(720, 960, 3000, 5000), listOf("max_width", "max_height", "start_time", "cut_video_duration").map { extras.getInt(it) })
        assertEquals("image,video", extras.getString("allow_type"))
        // The picker gets the allowed filters as one JSON array string, in the order the filter
        // tab later lists them.
        assertEquals("[\"blackwhite\",\"manycolors\",\"noonafter\",\"punk\",\"tinypink\"]", extras.getString("filterOptions"))

        // The image tab lists the picture; a tap crops it at the element's ratio.
        val select = Robolectric.buildActivity(MediaSelectActivity::class.java, pick.intent).setup().get()
        val pager = select.findViewById<ViewPager>(R.id.view_pager)
        // The first pager page holds the picture list; waiting for exactly one row confirms that
        // PictureStore's single path was read.
        waitFor { pager.childCount > 0 && pager.getChildAt(0).findViewById<RecyclerView>(R.id.picture_recycler).childCount == 1 }
        pager.getChildAt(0).findViewById<RecyclerView>(R.id.picture_recycler).getChildAt(0).performClick()
        val crop = shadowOf(select).nextStartedActivityForResult
        // Compared as the ratio X/Y against 720/960 = 0.75, so any pair in that ratio passes.
        assertEquals(720f / 960f, crop.intent.getFloatExtra(UCrop.EXTRA_ASPECT_RATIO_X, 0f) / crop.intent.getFloatExtra(UCrop.EXTRA_ASPECT_RATIO_Y, 0f), 0.001f)
        // Only created, not resumed; its result code and intent, as the shadow records them, go
        // back to the picker as the crop result.
        val cropper = Robolectric.buildActivity(UCropActivity::class.java, crop.intent).create().get()
        shadowOf(select).receiveResult(crop.intent, shadowOf(cropper).resultCode, shadowOf(cropper).resultIntent)

        // The media editor: the filter tab lists the element's filters; the first is picked.
        val edit = shadowOf(select).nextStartedActivityForResult
        val mediaEditor = Robolectric.buildActivity(MediaEditorActivity::class.java, edit.intent).setup().get()
        // The filter list lives in the fragment at media_fragment, so it is looked up inside
        // waitFor, because the fragment and its rows appear only as the looper runs.
        mediaEditor.findViewById<BottomNavigationView>(R.id.navigation).findViewById<View>(R.id.filter).performClick()
        lateinit var filters: RecyclerView
        waitFor {
            filters = mediaEditor.supportFragmentManager.findFragmentById(R.id.media_fragment)!!.requireView().findViewById(R.id.recycler_view)
            filters.childCount > 0
        }
        // The first row is blackwhite, which later shows up as the element's filter and only
        // filterOption.
        filters.getChildAt(0).performClick()
        shadowOf(mediaEditor).clickMenuItem(R.id.done)
        // done finishes the media editor, and the picker finishes once it gets that result; only
        // then are its result code and intent final.
        waitFor { select.isFinishing }

        // The picker's result goes to the editor under the intent that started it, and this starts
        // the upload.
        shadowOf(editor).receiveResult(pick.intent, shadowOf(select).resultCode, shadowOf(select).resultIntent)
        // The cropped file's name fixes the URL the server serves it under.
        val cropped = File(UCrop.getOutput(shadowOf(cropper).resultIntent)!!.path!!)
        val url = TestServer.url + "hypnos/" + cropped.name
        waitFor { userElement(editor, 1).getString("value") == url }

        // The server must hold exactly the bytes of the cropped file.
        assertArrayEquals(cropped.readBytes(), URL(url).readBytes())
        assertEquals("image", userElement(editor, 1).getString("type"))
        assertEquals("blackwhite", userElement(editor, 1).getString("filter"))
        // After the upload, typeOptions and filterOptions are cut down to the picked type and
        // filter.
        assertEquals("[\"image\"]", options(editor, "image1").getJSONArray("typeOptions").toString())
        assertEquals("[\"blackwhite\"]", options(editor, "image1").getJSONArray("filterOptions").toString())
    }

    /** The upload fails after 制作 was pressed: the waiting export is given up. */
    @Test
    fun failedUploadMarksTheRowLeavesTheElementAndResetsTheExport() {
        val editor = openEditor()
        val export = editor.findViewById<Button>(R.id.export)
        // Stopped before the pick so the upload fails; finally brings the server back on the same
        // port so later tests still reach it.
        TestServer.stop()
        try {
            pickImage(editor, 1, picture().path)
            // 制作 is pressed while the upload is pending, so the export waits on it and has to be
            // given up when the upload fails.
            export.performClick()
            waitFor { ShadowToast.getTextOfLatestToast() != null }
        } finally {
            TestServer.start()
        }
        assertEquals("上传图片失败", ShadowToast.getTextOfLatestToast())
        val text = editor.mResourceLayout.getChildAt(1).findViewById<TextView>(R.id.item_editor_image_upload_text)
        assertEquals(View.VISIBLE, text.visibility)
        assertEquals("图片上传失败", text.text.toString())
        // The value keeps its placeholder ##image1, and the button is enabled again with its
        // label.
        assertEquals("##image1", userElement(editor, 1).getString("value"))
        assertTrue(export.isEnabled)
        assertEquals("制作", export.text.toString())
    }

    /** Two picks still uploading when 制作 is pressed: one render, of the map that holds both. */
    @Test
    fun anExportWaitsForEveryPendingUpload() {
        val editor = openEditor()
        val io = TestScheduler()
        // Every io-scheduled task now queues on the TestScheduler instead of running, so both
        // uploads are still pending when 制作 is pressed.
        RxJavaPlugins.setIoSchedulerHandler { io }
        try {
            pickImage(editor, 1, picture("first.png").path)
            pickImage(editor, 2, picture("second.png").path)
            editor.findViewById<Button>(R.id.export).performClick()
            // Drops anything the press started before the uploads ran, so only starts that follow
            // them are counted.
            shadowOf(editor).clearNextStartedActivities()
            // Uploads are not run on the main thread, which Room refuses.
            thread { io.triggerActions() }.join()
        } finally {
            // In finally, so the swapped scheduler never leaks into other tests.
            RxJavaPlugins.reset()
        }
        waitFor { shadowOf(editor).peekNextStartedActivity() != null }
        shadowOf(editor).nextStartedActivity
        // Waits half a second for a second start, and runCatching swallows the timeout; the null
        // check below then proves there was only one render.
        runCatching { waitFor(500) { shadowOf(editor).peekNextStartedActivity() != null } }
        assertNull(shadowOf(editor).nextStartedActivity)
        val sent = JSONObject(TestServer.sentDesignMap())
        // The sent map holds the second pick, so the render used the map as it stood after both
        // uploads, not at the press.
        assertEquals(TestServer.url + "hypnos/second.png", sent.getJSONArray("userElements").getJSONObject(2).getString("value"))
    }

    @Test
    fun aPickWithoutResultLeavesNothingQueued() {
        val editor = openEditor()
        // A cancelled pick with null data must leave nothing waiting, so the later export goes
        // straight to the preview.
        editor.mResourceLayout.getChildAt(2).findViewById<View>(R.id.resource_thumb).performClick()
        shadowOf(editor).receiveResult(shadowOf(editor).nextStartedActivityForResult.intent, Activity.RESULT_CANCELED, null)

        pickImage(editor, 1, picture().path, "punk")
        waitFor { userElement(editor, 1).getString("value") == TestServer.url + "hypnos/photo.png" }
        // The filter_lut extra, punk, is stored as the element's filter.
        assertEquals("punk", userElement(editor, 1).getString("filter"))
        editor.findViewById<Button>(R.id.export).performClick()
        waitFor { shadowOf(editor).peekNextStartedActivity()?.component?.className == TemplateVideoPreviewActivity::class.java.name }
    }

    /**
     * An image put into the video element creates its typeOptions; a second image upload there
     * finds "image" listed and leaves it once, and does not take the first pick's filter again.
     */
    @Test
    fun secondImageUploadListsTheTypeOnce() {
        val editor = openEditor()
        // The first pick has filter punk and the second none; after each one, typeOptions must be
        // exactly ["image"], never listed twice.
        for ((name, filter) in listOf("first.png" to "punk", "second.png" to null)) {
            pickImage(editor, 2, picture(name).path, filter)
            waitFor { userElement(editor, 2).getString("value") == TestServer.url + "hypnos/" + name }
            assertEquals("[\"image\"]", options(editor, "video1").getJSONArray("typeOptions").toString())
        }
        assertEquals("image", userElement(editor, 2).getString("type"))
        // filterOptions holds punk once, from the first pick; the second pick, without a filter,
        // adds nothing.
        assertEquals("[\"punk\"]", options(editor, "video1").getJSONArray("filterOptions").toString())
    }
}
