/*
 * Opens MediaEditorActivity on a small PNG in the cache dir and checks what its filter, sticker,
 * chroma and transition tabs do to the MediaGLSurfaceView. It also checks what the finished editor
 * broadcasts. setUp writes the image and registers a receiver that appends every Image_Editor
 * broadcast to mResults. start builds the activity from that path and waits until the surface
 * holds a bitmap. tab switches the bottom navigation and runs the main looper, and tapRow clicks a
 * row through its view holder. done clicks the done item and expects exactly one broadcast.
 */
package com.brinotia.hypnos.activity

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Looper
import android.view.MotionEvent
import android.view.View
import android.widget.SeekBar
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.brinotia.hypnos.R
import com.brinotia.hypnos.util.FilterType
import com.brinotia.hypnos.view.HSuperImageView
import com.brinotia.hypnos.view.MediaGLSurfaceView
import com.brinotia.hypnos.waitFor
import com.google.android.material.bottomnavigation.BottomNavigationView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.io.FileOutputStream

/**
 * The editor opened the way MediaSelectActivity opens it after a crop; its result is the
 * "Image_Editor" broadcast that MediaSelectActivity listens for.
 */
@RunWith(RobolectricTestRunner::class)
class MediaEditorActivityTest {

    /**
     * Filled only by the receiver from setUp. done requires exactly one entry, so a test may
     * finish the activity only once.
     */
    private val mResults = mutableListOf<Intent>()
    private lateinit var mPath: String

    @Before
    fun setUp() {
        val app = RuntimeEnvironment.getApplication()
        val file = File(app.cacheDir, "crop.png")
        FileOutputStream(file).use {
            // The pixels do not matter; the file only has to decode, so that the surface gets an
            // image.
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it)
        }
        mPath = file.path
        ContextCompat.registerReceiver(app, object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) { mResults.add(intent) }
        }, IntentFilter("Image_Editor"), ContextCompat.RECEIVER_NOT_EXPORTED)
    }

    private fun start(transition: String?): MediaEditorActivity {
        val intent = Intent(RuntimeEnvironment.getApplication(), MediaEditorActivity::class.java)
            .putExtra("crop_image_path", mPath).putExtra("max_width", 720).putExtra("max_height", 1280)
            .putExtra("type", 0).putExtra("filterOptions", "[\"manycolors\"]").putExtra("transition", transition)
        val activity = Robolectric.buildActivity(MediaEditorActivity::class.java, intent).setup().get()
        // The image loads asynchronously and every test reads or replaces it, so start returns
        // only once it is there.
        waitFor { activity.surface.getImage() != null }
        return activity
    }

    private val MediaEditorActivity.surface
        get() = findViewById<MediaGLSurfaceView>(R.id.media_resource_image)

    private fun tab(activity: MediaEditorActivity, id: Int): View {
        activity.findViewById<BottomNavigationView>(R.id.navigation).selectedItemId = id
        // Runs the main looper's pending work from the tab switch before media_fragment is read,
        // so it shows the new tab's view.
        shadowOf(Looper.getMainLooper()).idle()
        return activity.findViewById(R.id.media_fragment)
    }

    private fun tapRow(fragment: View, position: Int) {
        val rows = fragment.findViewById<RecyclerView>(R.id.recycler_view)
        // A tap rebinds the list, so the rows are back after its next layout.
        waitFor { rows.findViewHolderForAdapterPosition(position) != null }
        rows.findViewHolderForAdapterPosition(position)!!.itemView.performClick()
    }

    private fun done(activity: MediaEditorActivity): Intent {
        // single() fails on zero or on several broadcasts, so this also checks that done sends one
        // result.
        shadowOf(activity).clickMenuItem(R.id.done)
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(activity.isFinishing)
        return mResults.single()
    }

    @Test
    fun pickedFilterReachesTheResult() {
        val activity = start(null)
        val fragment = activity.findViewById<View>(R.id.media_fragment)
        // Row 0 leaves the surface with no lookup; row 1 then sets both the manycolors filter and
        // its lookup.
        tapRow(fragment, 0)
        assertNull(activity.surface.getLookup())
        tapRow(fragment, 1)
        assertEquals(FilterType.MANY_COLORS, activity.surface.getFilterType())
        assertNotNull(activity.surface.getLookup())
        assertNull(activity.findViewById<BottomNavigationView>(R.id.navigation).menu.findItem(R.id.transition))

        val result = done(activity)
        // The result carries the filter name under filter_lut, the input path unchanged as
        // video_path, and the type that came in.
        assertEquals(listOf("manycolors", mPath, 0), listOf(result.getStringExtra("filter_lut"),
            result.getStringExtra("video_path"), result.getIntExtra("type", -1)))
        assertFalse(result.hasExtra("transition"))
    }

    /**
     * Of two stickers only the newest is in edit mode: a touch on the first selects it (mode 2),
     * the same tap on its delete corner then removes it (mode 1), and on the second only selects.
     */
    @Test
    fun stickersAreAddedSelectedAndRemoved() {
        val activity = start(null)
        val stickers = tab(activity, R.id.sticker)
        tapRow(stickers, 0)
        tapRow(stickers, 0)
        val surface = activity.surface
        // Each tap on sticker row 0 adds one child after the one the surface already has, so the
        // stickers sit at indexes 1 and 2.
        val first = surface.getChildAt(1) as HSuperImageView
        val second = surface.getChildAt(2) as HSuperImageView

        // A tap just inside the stickers' top left corner, where the delete corner is.
        val bitmap = BitmapFactory.decodeResource(activity.resources, R.drawable.sticker_1)
        // Assumes the sticker is centred and scaled down, never up, to fit half the surface. For a
        // 1000×800 surface and a 600×300 bitmap, scale = min(1, 0.83, 1.33) = 0.83. That gives x =
        // (1000 − 500) / 2 + 1 = 251 and y = (800 − 250) / 2 + 1 = 276.
        val scale = minOf(1f, surface.width / 2f / bitmap.width, surface.height / 2f / bitmap.height)
        val x = (surface.width - bitmap.width * scale) / 2 + 1
        val y = (surface.height - bitmap.height * scale) / 2 + 1
        val tap = { view: View ->
            view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0))
            view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, y, 0))
        }
        // The events go straight to each view, so the overlapping stickers don't take each other's
        // touches.
        tap(first)
        // The first tap only selects, so both stickers are still there.
        assertEquals(3, surface.childCount)
        tap(first)
        tap(second)
        // The second tap on the first sticker removed it, and the tap on the second left it in
        // place, as the only remaining sticker.
        assertEquals(listOf(second), (1 until surface.childCount).map { surface.getChildAt(it) })
    }

    /** Each bar shows a new bitmap made from the loaded one and recycles the one it replaces. */
    @Test
    fun chromaBarsChangeTheShownBitmap() {
        val activity = start(null)
        val loaded = activity.surface.getImage()!!
        val bars = tab(activity, R.id.chroma)
        // Setting progress in code still calls the bar's change listener, so the surface gets a
        // new bitmap at once.
        bars.findViewById<SeekBar>(R.id.brightness_seek_bar).progress = 200
        val brighter = activity.surface.getImage()!!
        assertNotSame(loaded, brighter)
        bars.findViewById<SeekBar>(R.id.saturation_seek_bar).progress = 0
        val grey = activity.surface.getImage()!!
        assertNotSame(brighter, grey)
        // The loaded bitmap is the source of each adjustment, so it survives being replaced; only
        // the brighter result is recycled once the grey one replaces it.
        assertEquals(listOf(true, false), listOf(brighter.isRecycled, loaded.isRecycled))
        assertEquals(listOf(loaded.width, loaded.height), listOf(grey.width, grey.height))
    }

    @Test
    fun transitionTabWhenATransitionCameIn() {
        val activity = start("t2dboard")
        // Row 2 of the transition list is expected to be t2dcross, not the incoming t2dboard, so
        // the result shows that the pick replaced it.
        tapRow(tab(activity, R.id.transition), 2)
        assertEquals("t2dcross", done(activity).getStringExtra("transition"))
    }
}
