/*
 * Runs the video-replacement flow under Robolectric, from the editor's thumb to the uploaded clip.
 * MediaProvider serves the clips in sVideos as MediaStore rows, and frame() primes the metadata
 * retriever with one decodable frame. The helpers walk the editor's picker request through
 * MediaSelectActivity's video tab, VideoTrimActivity with its trimmer and UCrop, and
 * MediaEditorActivity, then feed the select activity's result back to the editor. The assertions
 * read the editor's design map and TestServer. sVideos is static state shared with the provider,
 * so setUp clears it and registers the provider before any test opens an activity. Other tests
 * hand the editor built results directly to check single rules.
 */
package com.brinotia.hypnos.activity

import android.app.Activity
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.database.Cursor
import android.database.MatrixCursor
import android.graphics.Bitmap
import android.media.MediaPlayer
import android.net.Uri
import android.os.Looper
import android.provider.MediaStore
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.SeekBar
import android.widget.TextView
import android.widget.VideoView
import androidx.recyclerview.widget.RecyclerView
import com.afollestad.materialdialogs.DialogAction
import com.afollestad.materialdialogs.MaterialDialog
import com.brinotia.hypnos.R
import com.brinotia.hypnos.TestServer
import com.brinotia.hypnos.openEditor
import com.brinotia.hypnos.data.AppDatabase
import com.brinotia.hypnos.data.Upload
import com.brinotia.hypnos.fragment.MediaFragment
import com.brinotia.hypnos.view.K4LVideoTrimmer
import com.brinotia.hypnos.waitFor
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.tabs.TabLayout
import com.yalantis.ucrop.UCrop
import com.yalantis.ucrop.UCropActivity
import org.json.JSONArray
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBitmapFactory
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowMediaMetadataRetriever
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.util.DataSource
import java.io.File
import java.io.RandomAccessFile
import java.net.HttpURLConnection
import java.net.URL
import java.util.TimeZone
import kotlin.concurrent.thread

/**
 * A video element replaced from the video row's thumb, through the video tab, the trimmer,
 * the crop and the media editor, to the design map holding the uploaded clip; then the rules that
 * flow rests on.
 */
@RunWith(RobolectricTestRunner::class)
class VideoElementTest {

    /**
     * Each test gets a fresh folder that is deleted after it, and clip() creates its files here.
     */
    @get:Rule
    val mFolder = TemporaryFolder()

    /**
     * The device's MediaStore: every clip of sVideos is a 10 s video/mp4 without a thumbnail;
     * other tables are empty.
     */
    class MediaProvider : ContentProvider() {
        // Returning true reports the provider as loaded; it has no state of its own to prepare.
        override fun onCreate() = true

        // Every query gets a MatrixCursor, but only the external video URI gets rows, so image and
        // audio queries see empty tables.
        override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, sort: String?): Cursor {
            // With a null projection the cursor has only the "_data" column, and any rows added
            // for it would then fail at the !! below.
            val cursor = MatrixCursor(projection ?: arrayOf("_data"))
            if (uri == MediaStore.Video.Media.EXTERNAL_CONTENT_URI) {
                // Each clip becomes one row, and _id counts from 1 in list order, so the first
                // clip added gets _id 1.
                sVideos.forEachIndexed { index, file ->
                    val row = mapOf("_data" to file.path, "duration" to 10000, "_id" to index + 1, "title" to file.name, "mime_type" to "video/mp4")
                    // Values follow the caller's projection order, and a requested column missing
                    // from the row map is filled with null.
                    cursor.addRow(projection!!.map { row[it] })
                }
            }
            return cursor
        }

        override fun getType(uri: Uri): String? = null
        // Writes are ignored: insert returns no URI, and delete and update report zero rows.
        override fun insert(uri: Uri, values: ContentValues?): Uri? = null
        override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0
        override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0
    }

    companion object {
        /**
         * The list is static because Robolectric creates the provider instance itself, so the test
         * can reach the provider's data only through this list. Because the list outlives each
         * test, setUp must empty it.
         */
        val sVideos = mutableListOf<File>()
    }

    @Before
    fun setUp() {
        // The property is read only for its side effect, and the value is discarded.
        TestServer.url
        // Clears clips that an earlier test added, since the list is shared across the whole run.
        sVideos.clear()
        // Binds MediaProvider to MediaStore's authority, so the video tab's queries reach it. This
        // must happen before openVideoTab builds the select activity.
        Robolectric.setupContentProvider(MediaProvider::class.java, MediaStore.AUTHORITY)
    }

    /** A clip named uniquely, since the server keeps uploads by file name for the whole run. */
    private fun clip(size: Long = 2048) =
        mFolder.newFile("video7-" + System.nanoTime() + ".mp4").apply { RandomAccessFile(this, "rw").use { it.setLength(size) } }

    /**
     * The decoder's replacement: every file descriptor reads as one clip, whose frame at 1 ms
     * (the one the trimmer crops) has this size. As on a device, a clip does not decode as a
     * picture, so Glide goes on to the video decoder.
     */
    private fun frame(width: Int, height: Int) {
        // With invalid image data refused, a clip's bytes fail to decode as a picture.
        ShadowBitmapFactory.setAllowInvalidImageData(false)
        // Every opened file descriptor maps to the same key, "clip", so whichever path is read,
        // the retriever finds the frame registered below.
        DataSource.setFileDescriptorTransform { _, _ -> "clip" }
        // The time 1000 is in microseconds, which is the 1 ms frame.
        ShadowMediaMetadataRetriever.addFrame(DataSource.toDataSource("clip"), 1000, Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888))
    }

    /** Taps video1's thumb (the third row) and returns the picker request the editor made. */
    private fun tapVideoThumb(editor: TemplateEditorActivity): Intent {
        // Child 2 of resource_layout is the third row. Clicking its thumb makes the editor start
        // its picker for a result.
        editor.findViewById<LinearLayout>(R.id.resource_layout).getChildAt(2).findViewById<View>(R.id.resource_thumb).performClick()
        // Takes the started request off the queue. The same Intent must later be passed to
        // receiveResult so the editor matches its answer.
        return shadowOf(editor).nextStartedActivityForResult.intent
    }

    /** MediaSelectActivity on its video tab, once the tab lists every clip of sVideos. */
    private fun openVideoTab(request: Intent): Pair<MediaSelectActivity, RecyclerView> {
        // setup() runs create, start and resume, so the tab layout and its fragments exist before
        // a tab is selected.
        val select = Robolectric.buildActivity(MediaSelectActivity::class.java, request).setup().get()
        // Tab index 1 is the second tab, the video one; index 0 is not used here.
        select.findViewById<TabLayout>(R.id.tab_layout).getTabAt(1)!!.select()
        var grid: RecyclerView? = null
        // The grid may fill after selection, so the wait polls for the MediaFragment whose
        // "position" argument is 1, until its grid shows one child per clip.
        waitFor {
            val fragment = select.supportFragmentManager.fragments.firstOrNull { it is MediaFragment && it.arguments?.getInt("position") == 1 }
            grid = fragment?.view?.findViewById(R.id.picture_recycler)
            grid?.childCount == sVideos.size
        }
        // The wait can only end with a non-null grid, because a null grid makes the count
        // comparison false.
        return Pair(select, grid!!)
    }

    /** The first view of this type under root, depth first, that matches. */
    private fun <T : View> first(root: View, type: Class<T>, match: (T) -> Boolean = { true }): T? {
        // The root is tested before its children, so a matching ViewGroup is returned ahead of any
        // matching descendant.
        if (type.isInstance(root) && match(type.cast(root))) return type.cast(root)
        // The return inside forEach leaves first() itself, so children are searched in index order
        // and the first hit ends the search.
        if (root is ViewGroup) (0 until root.childCount).forEach { first(root.getChildAt(it), type, match)?.let { found -> return found } }
        return null
    }

    /**
     * Picks the clip in the video tab, which the player reports as 640x360 and 10 s long; the user
     * starts the window at [start] ms and picks [speed]; the frame is cropped as UCrop gives it.
     * Returns the media editor that the crop opens.
     */
    private fun trimAndCrop(select: MediaSelectActivity, grid: RecyclerView, start: Int, speed: String): MediaEditorActivity {
        // Clicking the first cell makes the select activity start the trimmer for a result.
        grid.getChildAt(0).performClick()
        // The trim activity is built from the exact Intent the select activity started, so it
        // receives the picked clip's extras.
        val trim = Robolectric.buildActivity(VideoTrimActivity::class.java, shadowOf(select).nextStartedActivityForResult.intent).setup().get()
        val trimmer = trim.findViewById<K4LVideoTrimmer>(R.id.video_trim)
        val video = first(trimmer, VideoView::class.java)!!
        // The trimmer's VideoView must be playing the first clip's path.
        assertEquals(sVideos[0].path, shadowOf(video).videoURIString)
        // The 10 s duration set here is what the trimmer's window and seek bar work within.
        shadowOf(video).setDuration(10000)
        // The MediaPlayer subclass reports a 640x360 video, which is the size the crop area is
        // computed from.
        shadowOf(video).onPreparedListener.onPrepared(object : MediaPlayer() {
            override fun getVideoWidth() = 640
            override fun getVideoHeight() = 360
        })
        // Sets the first SeekBar found depth-first to the start time in ms, for example 2000 for a
        // window starting at 2 s.
        first(trimmer, SeekBar::class.java)!!.progress = start
        // Clicks the first RadioButton whose label equals speed, for example "2.0x".
        first(trimmer, RadioButton::class.java) { it.text == speed }!!.performClick()

        shadowOf(trim).clickMenuItem(R.id.done)
        // The crop request is started after done in a way the test must poll for, not at once.
        waitFor { shadowOf(trim).peekNextStartedActivityForResult() != null }
        val cropRequest = shadowOf(trim).nextStartedActivityForResult.intent
        // Only create() runs. Whatever result UCropActivity has set by then is handed back to the
        // trim activity as the crop's outcome.
        val crop = Robolectric.buildActivity(UCropActivity::class.java, cropRequest).create().get()
        shadowOf(trim).receiveResult(cropRequest, shadowOf(crop).resultCode, shadowOf(crop).resultIntent)
        // After a crop result, the trim activity starts the media editor without expecting a
        // result, so it is read with nextStartedActivity.
        return Robolectric.buildActivity(MediaEditorActivity::class.java, shadowOf(trim).nextStartedActivity).setup().get()
    }

    /**
     * The editor's design map. The !! fails the test if the editor has none.
     */
    private fun designMap(editor: TemplateEditorActivity) = editor.mValue!!

    /**
     * userElements index 2 is the element the third row edits.
     */
    private fun userElement(editor: TemplateEditorActivity) = designMap(editor).getJSONArray("userElements").getJSONObject(2)

    /** video1's videoProp as "playSpeed,startTime,endTime". */
    private fun videoProp(editor: TemplateEditorActivity) = userElement(editor).getJSONObject("videoProp")
        .let { "${it.getDouble("playSpeed")},${it.getInt("startTime")},${it.getInt("endTime")}" }

    /** Feeds a result as MediaSelectActivity's receiver builds it from the media editor's broadcast. */
    private fun pickResult(path: String, speed: Float, startTime: Int, endTime: Int) = Intent()
        .putExtra("video_path", path).putExtra("type", 1).putExtra("speed", speed)
        .putExtra("start_time", startTime).putExtra("end_time", endTime)

    @Test
    fun replacesTheVideoWithTheTrimmedCroppedUploadedClip() {
        val clip = clip()
        sVideos.add(clip)
        frame(640, 360)

        val editor = openEditor()
        val request = tapVideoThumb(editor)
        val (select, grid) = openVideoTab(request)
        // The user starts the window at 2 s and picks 2x.
        val media = trimAndCrop(select, grid, 2000, "2.0x")

        // video1 is 480x640, so the crop is the centred 3:4 area 270x360 at x 185 of the frame.
        val corners = "0.2890625,0.0,0.7109375,0.0,0.7109375,1.0,0.2890625,1.0"
        // The corners are fractions of the 640x360 frame: 185/640 = 0.2890625 and (185+270)/640 =
        // 0.7109375 across, 0 and 1 down, listed clockwise from the top left.
        shadowOf(media).clickMenuItem(R.id.done)
        // Done in the media editor ends with the select activity finishing, and the select
        // activity's result code and intent become the answer to the editor's original request.
        waitFor { select.isFinishing }
        shadowOf(editor).receiveResult(request, shadowOf(select).resultCode, shadowOf(select).resultIntent)

        // TestServer serves each upload at "hypnos/" plus the clip's file name, which is why
        // clip() makes names unique.
        val url = TestServer.url + "hypnos/" + clip.name
        // The upload finishes later, so the test polls until the element's value is the served
        // URL.
        waitFor { userElement(editor).getString("value") == url }
        assertEquals("video", userElement(editor).getString("type"))
        // The window is video1's 5 s in the template.
        assertEquals("2.0,2000,7000", videoProp(editor))
        // The same design map object holds elements and actions, alongside the userElements
        // checked above.
        val json = designMap(editor)
        assertEquals("[\"video\"]", json.getJSONArray("elements").getJSONObject(3).getJSONObject("options").getJSONArray("typeOptions").toString())
        val action = json.getJSONArray("actions").getJSONObject(3)
        // The video's action must carry exactly one subaction, "polygon".
        assertEquals("[\"polygon\"]", action.getJSONArray("subactions").toString())
        // startPos and endPos are equal, so the polygon holds the crop area for the whole clip.
        assertEquals(corners, action.getJSONObject("polygonConfig").getString("startPos"))
        assertEquals(corners, action.getJSONObject("polygonConfig").getString("endPos"))
        // The bytes the server returns must equal the clip's bytes.
        assertArrayEquals(clip.readBytes(), URL(url).readBytes())
    }

    @Test
    fun theVideoFlowKeepsTheFiltersAndEndsAtTheWindowsEnd() {
        sVideos.add(clip())
        frame(640, 360)
        val editor = openEditor()
        val request = tapVideoThumb(editor)
        val (select, grid) = openVideoTab(request)
        // Starts the window at 2.5 s at 1.0x, so the expected end is 2500 + 5000 = 7500.
        val media = trimAndCrop(select, grid, 2500, "1.0x")

        val navigation = media.findViewById<BottomNavigationView>(R.id.navigation)
        // The filter tab is opened only after the sticker tab, so the filter list is checked after
        // a tab switch.
        navigation.findViewById<View>(R.id.sticker).performClick()
        navigation.findViewById<View>(R.id.filter).performClick()
        // Runs the main looper's pending work, so the filter fragment and its list are in place
        // before the check.
        shadowOf(Looper.getMainLooper()).idle()
        val filters = media.supportFragmentManager.findFragmentById(R.id.media_fragment)!!.requireView()
            .findViewById<RecyclerView>(R.id.recycler_view)
        // The filter list must have exactly as many items as the JSON array in the request's
        // filterOptions extra.
        assertEquals(JSONArray(request.getStringExtra("filterOptions")).length(), filters.adapter!!.itemCount)

        shadowOf(media).clickMenuItem(R.id.done)
        waitFor { select.isFinishing }
        shadowOf(editor).receiveResult(request, shadowOf(select).resultCode, shadowOf(select).resultIntent)
        // The clip is uploaded even though the editor only changed filters.
        waitFor { userElement(editor).getString("value") == TestServer.url + "hypnos/" + sVideos[0].name }
        assertEquals("1.0,2500,7500", videoProp(editor))
    }

    @Test
    fun aClipOf15MOrMoreAsksFirst() {
        // 15 * 1024 * 1024 bytes is exactly 15.0M, so a clip at the limit already triggers the
        // warning.
        val clip = clip(15L * 1024 * 1024)
        sVideos.add(clip)
        val (select, grid) = openVideoTab(tapVideoThumb(openEditor()))

        // "重新选择" closes the warning and stays in the grid; "继续" goes on to the trimmer.
        grid.getChildAt(0).performClick()
        var dialog = ShadowDialog.getLatestDialog() as MaterialDialog
        // The warning text includes the clip's size, formatted to one decimal place.
        assertEquals("视频文件过大(15.0M),建议选择15M以下视频", dialog.contentView!!.text.toString())
        // The positive button closes the warning and starts nothing.
        dialog.getActionButton(DialogAction.POSITIVE).performClick()
        waitFor { !dialog.isShowing }
        // A null result shows that no trimmer request was queued after the positive button.
        assertNull(shadowOf(select).nextStartedActivityForResult)

        grid.getChildAt(0).performClick()
        dialog = ShadowDialog.getLatestDialog() as MaterialDialog
        // The negative button goes on, starting the trimmer for this clip at once.
        dialog.getActionButton(DialogAction.NEGATIVE).performClick()
        val trim = shadowOf(select).nextStartedActivityForResult.intent
        assertEquals(VideoTrimActivity::class.java.name, trim.component!!.className)
        // The trimmer is given the clip's full path as video_path.
        assertEquals(clip.path, trim.getStringExtra("video_path"))
    }

    @Test
    fun aClipsLengthIsShownWithoutTheZonesOffset() {
        sVideos.add(clip())
        val zone = TimeZone.getDefault()
        // Asia/Kolkata is 5:30 ahead of UTC. If 10000 ms were formatted as a local clock time, the
        // label would read 05:30:10, shown as 30:10 instead of 00:10.
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Kolkata"))
        try {
            val (_, grid) = openVideoTab(tapVideoThumb(openEditor()))
            assertEquals("00:10", grid.getChildAt(0).findViewById<TextView>(R.id.video_duration).text.toString())
        } finally {
            // The default zone is restored in finally, so later tests run in the original zone
            // even if the assertion fails.
            TimeZone.setDefault(zone)
        }
    }

    @Test
    fun aCancelledCropStaysAndACropGivesItsCornersClockwise() {
        val clip = clip()
        // As MediaFragment starts it; the crop results are fed as UCropActivity would give them.
        val intent = Intent(RuntimeEnvironment.getApplication(), VideoTrimActivity::class.java).putExtra("video_path", clip.path)
        val trim = Robolectric.buildActivity(VideoTrimActivity::class.java, intent).setup().get()
        val video = first(trim.findViewById(R.id.video_trim), VideoView::class.java)!!
        // The prepared video reports 1000x2000, and the crop result below is measured against this
        // size.
        shadowOf(video).onPreparedListener.onPrepared(object : MediaPlayer() {
            override fun getVideoWidth() = 1000
            override fun getVideoHeight() = 2000
        })
        // The frame is registered before done, since the crop request is built from the frame read
        // after done.
        frame(10, 20)
        shadowOf(trim).clickMenuItem(R.id.done)
        waitFor { shadowOf(trim).peekNextStartedActivityForResult() != null }
        val crop = shadowOf(trim).nextStartedActivityForResult.intent
        // Clearing the queue means the later nextStartedActivity checks see only what the crop
        // results start.
        shadowOf(trim).clearNextStartedActivities()

        // A cancelled crop starts nothing and leaves the trimmer open, so the user can crop again.
        shadowOf(trim).receiveResult(crop, Activity.RESULT_CANCELED, Intent())
        assertNull(shadowOf(trim).nextStartedActivity)
        assertFalse(trim.isFinishing)

        // An offset of 100,200 and a size of 500x1000 on the 1000x2000 video give x values
        // 100/1000 = 0.1 and 600/1000 = 0.6, and y values 200/2000 = 0.1 and 1200/2000 = 0.6,
        // listed clockwise from the top left.
        shadowOf(trim).receiveResult(crop, Activity.RESULT_OK, Intent()
            .putExtra(UCrop.EXTRA_OUTPUT_OFFSET_X, 100).putExtra(UCrop.EXTRA_OUTPUT_OFFSET_Y, 200)
            .putExtra(UCrop.EXTRA_OUTPUT_IMAGE_WIDTH, 500).putExtra(UCrop.EXTRA_OUTPUT_IMAGE_HEIGHT, 1000))
        val media = shadowOf(trim).nextStartedActivity
        assertEquals("0.1,0.1,0.6,0.1,0.6,0.6,0.1,0.6", media.getStringExtra("video_start_pos"))
        // The started media editor is told type 1, the video type.
        assertEquals(1, media.getIntExtra("type", -1))
    }

    @Test
    fun aSpeedOfZeroChangesNothingAndTimesOfZeroKeepTheStoredOnes() {
        // The clip is gone from the disk, so each pick ends in a failed upload (a toast), which
        // leaves the videoProp as the pick wrote it.
        val path = File(mFolder.root, "gone.mp4").path
        val editor = openEditor()
        // A speed of 0 is ignored together with its times, so video1 keeps the stored
        // 1.0,1000,6000 even though 3000 and 9000 were sent.
        shadowOf(editor).receiveResult(tapVideoThumb(editor), Activity.RESULT_OK, pickResult(path, 0f, 3000, 9000))
        assertEquals("1.0,1000,6000", videoProp(editor))

        // A speed of 1.5 is applied, but zero start and end times leave the stored 1000 and 6000
        // in place.
        shadowOf(editor).receiveResult(tapVideoThumb(editor), Activity.RESULT_OK, pickResult(path, 1.5f, 0, 0))
        assertEquals("1.5,1000,6000", videoProp(editor))
        // Each of the two picks ends in one failed-upload toast.
        waitFor { ShadowToast.shownToastCount() == 2 }
    }

    @Test
    fun aStartPositionGivesAnActionWithoutSubactionsItsPolygon() {
        val clip = clip()
        val editor = openEditor()
        // The action object is taken from the editor's own map, so it shows any change the editor
        // makes to that map.
        val action = designMap(editor).getJSONArray("actions").getJSONObject(3)
        // With subactions removed, the next result must create them.
        action.remove("subactions")
        shadowOf(editor).receiveResult(tapVideoThumb(editor), Activity.RESULT_OK,
            pickResult(clip.path, 1f, 0, 0).putExtra("video_start_pos", "0.0,0.0,1.0,0.0,1.0,1.0,0.0,1.0"))
        waitFor { userElement(editor).getString("value") == TestServer.url + "hypnos/" + clip.name }
        // A start position given without subactions produces the single subaction "polygon".
        assertEquals("[\"polygon\"]", action.getJSONArray("subactions").toString())
    }

    @Test
    fun aClipUploadedBeforeIsReusedWithoutANewUpload() {
        val clip = clip()
        val stored = TestServer.url + "hypnos/earlier-" + clip.name
        // The same database instance the editor uses.
        val database = AppDatabase.getInstance(RuntimeEnvironment.getApplication())
        // The insert runs on another thread, since Room refuses database access on the main thread
        // unless that is allowed. join() waits until the row is stored.
        thread { database.uploadDao().insert(Upload(clip.path, stored)) }.join()

        val editor = openEditor()
        shadowOf(editor).receiveResult(tapVideoThumb(editor), Activity.RESULT_OK, pickResult(clip.path, 1f, 0, 0))
        // The stored URL becomes the value, not a URL built from the clip's name.
        waitFor { userElement(editor).getString("value") == stored }
        assertEquals("video", userElement(editor).getString("type"))
        // A 404 for the clip's own name shows that the editor uploaded nothing new.
        assertEquals(404, (URL(TestServer.url + "hypnos/" + clip.name).openConnection() as HttpURLConnection).responseCode)
    }
}
