/*
 * Drives HistoryActivity under Robolectric. Rows are written straight into Room on a worker
 * thread, the screen is opened with buildActivity, and waitFor runs the main looper until the
 * RecyclerView shows the expected number of rows. setUp starts the server if needed and clears the
 * Room singletons, so each test begins with an empty database. Deleting goes through the
 * long-press dialog's positive button. Opening a fresh screen afterwards checks that the change
 * reached the database and not just the list on screen.
 */
package com.brinotia.hypnos.activity

import android.content.DialogInterface
import android.content.Intent
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.RecyclerView
import com.brinotia.hypnos.R
import com.brinotia.hypnos.TestServer
import com.brinotia.hypnos.forgetRoom
import com.brinotia.hypnos.data.AppDatabase
import com.brinotia.hypnos.data.History
import com.brinotia.hypnos.entity.TemplateItem
import com.brinotia.hypnos.waitFor
import com.google.gson.GsonBuilder
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import kotlin.concurrent.thread

/**
 * The history screen lists what CreateVideoSuccessRunnable stores, deletes on a confirmed
 * long press and opens a tapped video's preview.
 */
@RunWith(RobolectricTestRunner::class)
class HistoryActivityTest {

    /**
     * Used only to turn each TemplateItem into the JSON kept in a History row.
     */
    private val mGson = GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").serializeNulls().create()

    @Before
    fun setUp() {
        // Reading url starts the server when hypnos.server is not yet set, before any activity
        // makes a request.
        TestServer.url
        // Must run before any activity opens, so AppDatabase.getInstance builds a new database in
        // this test's data folder.
        forgetRoom()
    }

    /** Stores exports of the given templates as CreateVideoSuccessRunnable does. */
    private fun export(vararg templates: Pair<Int, String>) {
        val url = TestServer.url
        // Inserts run on their own thread and join waits for them, since Room refuses queries on
        // the main thread by default.
        thread {
            for ((id, name) in templates) {
                // Every item points at the server's files/output.png and files/output.mp4, so the
                // preview extras can be checked against TestServer.url; 1280x720 is the size the
                // preview intent must carry.
                val item = TemplateItem(id, url + "files/output.png", url + "files/output.mp4", name, "", 1280, 720,
                    10000, "1,${url}files/designmap_$id.json", "1,热门")
                AppDatabase.getInstance(RuntimeEnvironment.getApplication()).historyDao()
                    .insert(History(mGson.toJson(item), "{\"id\":$id}", id))
            }
        }.join()
    }

    private fun open(intent: Intent = Intent(RuntimeEnvironment.getApplication(), HistoryActivity::class.java)) =
        Robolectric.buildActivity(HistoryActivity::class.java, intent).setup().get()

    private fun cell(activity: HistoryActivity, name: String): View {
        val recycler = activity.findViewById<RecyclerView>(R.id.recycler_view)
        // Only rows the RecyclerView has laid out are searched; first throws if no row shows that
        // name.
        return (0 until recycler.childCount).map { recycler.getChildAt(it) }
            .first { it.findViewById<TextView>(R.id.effect_item_name).text == name }
    }

    private fun deleteByLongPress(cell: View) {
        // The long press opens a confirm dialog, and the latest dialog's positive button confirms
        // the delete.
        cell.performLongClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
    }

    /**
     * childCount counts laid-out rows, which equals the number of entries only while they all fit
     * on screen, as the one or two rows here do.
     */
    private fun count(activity: HistoryActivity) = activity.findViewById<RecyclerView>(R.id.recycler_view).childCount

    @Test
    fun listsTwoExportsDeletesOneAndOpensTheOther() {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // The history menu item must start HistoryActivity; its intent is then reused to open the
        // screen.
        main.findViewById<Toolbar>(R.id.toolbar).menu.performIdentifierAction(R.id.history, 0)
        val intent = shadowOf(main).nextStartedActivity
        assertEquals(HistoryActivity::class.java.name, intent.component!!.className)

        // Stored after MainActivity starts but before the history screen opens, so the screen's
        // first query finds both rows.
        export(1 to "旅行相册", 2 to "新品上市")
        val activity = open(intent)
        waitFor { count(activity) == 2 }
        deleteByLongPress(cell(activity, "旅行相册"))
        waitFor { count(activity) == 1 }
        // With one row left, the empty text stays hidden.
        assertEquals(View.GONE, activity.findViewById<View>(R.id.empty_view).visibility)

        cell(activity, "新品上市").performClick()
        val preview = shadowOf(activity).nextStartedActivity
        assertEquals(TemplateVideoPreviewActivity::class.java.name, preview.component!!.className)
        // The fallback defaults -1 and 1 differ from the expected values, so a missing extra fails
        // instead of passing by chance.
        assertEquals(2, preview.getIntExtra("template_id", -1))
        assertEquals(TestServer.url + "files/output.mp4", preview.getStringExtra("template_video"))
        assertEquals(1280, preview.getIntExtra("template_width", 1))
        assertEquals(720, preview.getIntExtra("template_height", 1))
        assertEquals(TestServer.url + "files/output.png", preview.getStringExtra("template_snap_shot"))
        assertEquals("新品上市", preview.getStringExtra("template_name"))
        // Only the deleted export left the database.
        val again = open()
        // A new activity queries the database again, so exactly one row proves the delete was
        // stored.
        waitFor { count(again) == 1 }
    }

    @Test
    fun deletingTheLastExportShowsTheEmptyText() {
        export(1 to "旅行相册")
        val activity = open()
        val empty = activity.findViewById<View>(R.id.empty_view)
        waitFor { count(activity) == 1 }
        assertEquals(View.GONE, empty.visibility)
        deleteByLongPress(cell(activity, "旅行相册"))
        // Waited for rather than checked at once, since the list only updates as the main looper
        // runs.
        waitFor { empty.visibility == View.VISIBLE }
        // Opened again, the screen finds nothing either.
        val again = open()
        // The fresh screen must also reach the empty state, so the last row is gone from the
        // database itself.
        waitFor { again.findViewById<View>(R.id.empty_view).visibility == View.VISIBLE }
    }
}
