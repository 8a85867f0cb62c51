/*
 * Drives MainActivity under Robolectric against TestServer and checks the topic tabs and the
 * template names on the pager's first page. Each test builds a fresh activity and waits with
 * waitFor for the asynchronous load, then reads views by id. A refresh goes through
 * requestTemplate with either a SwipeRefreshLayout or null. Tests that stop or repoint TestServer
 * restart it in a finally block, so later tests see the usual two topics.
 */
package com.brinotia.hypnos.activity

import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import androidx.viewpager.widget.ViewPager
import com.brinotia.hypnos.R
import com.brinotia.hypnos.TestServer
import com.brinotia.hypnos.waitFor
import com.google.android.material.tabs.TabLayout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.json.JSONObject
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.nio.file.Files

/**
 * The launcher shows the server's topics as tabs in their sort order, each with its
 * templates; this is also the README's start command, so it prints the first screen.
 */
@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    @Before
    fun setUp() {
        // The value is discarded. Reading it is the first touch of TestServer, so its
        // initialization runs before any activity starts requesting.
        TestServer.url
    }

    private fun names(pager: ViewPager): List<String> {
        // Only the attached children of the RecyclerView are read, in child order. The result is
        // what is laid out, not necessarily the adapter's whole list.
        val recycler = pager.getChildAt(0).findViewById<RecyclerView>(R.id.recycler_view)
        return (0 until recycler.childCount).map {
            recycler.getChildAt(it).findViewById<TextView>(R.id.effect_item_name).text.toString()
        }
    }

    @Test
    fun showsTopicsInSortOrderWithTheirTemplates() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val tabs = activity.findViewById<TabLayout>(R.id.tab_layout)
        val pager = activity.findViewById<ViewPager>(R.id.view_pager)
        // All three conditions are needed: tabs can appear before the pager has a page, and a page
        // can exist before its list has bound both rows.
        waitFor { tabs.tabCount == 2 && pager.childCount > 0 && names(pager).size == 2 }

        val topics = (0 until tabs.tabCount).map { tabs.getTabAt(it)!!.text.toString() }
        assertEquals(listOf("热门", "节日"), topics)
        assertEquals(listOf("旅行相册", "新品上市"), names(pager))
        // Prints the topics joined by " | ", then the first topic followed by its template names.
        println("首页: " + topics.joinToString(" | ") + "\n" + topics[0] + ": " + names(pager).joinToString(", "))
    }

    @Test
    fun refreshAsksAgainAndStopsTheSpinner() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val pager = activity.findViewById<ViewPager>(R.id.view_pager)
        waitFor { pager.childCount > 0 }
        val swipe = pager.getChildAt(0).findViewById<SwipeRefreshLayout>(R.id.swipe_refresh_layout)
        // The spinner is switched on by hand, as a swipe would. The wait below then shows that
        // requestTemplate turns it off when the answer arrives.
        swipe.isRefreshing = true
        activity.requestTemplate(swipe)
        waitFor { !swipe.isRefreshing }
        assertEquals(2, activity.findViewById<TabLayout>(R.id.tab_layout).tabCount)
    }

    @Test
    fun refreshBuildsEachPageFromTheNewList() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val tabs = activity.findViewById<TabLayout>(R.id.tab_layout)
        waitFor { tabs.tabCount == 2 }

        // The server's list gains a template under a new topic that sorts first.
        val data = Files.createTempDirectory("hypnos-data").toFile()
        val list = JSONObject(File("stubs/data/template.json").readText())
        // The first template is cloned through toString, so setting id 4, the name and the topic
        // changes only the appended copy.
        list.getJSONArray("dms").put(JSONObject(list.getJSONArray("dms").getJSONObject(0).toString())
            .put("id", 4).put("name", "毕业季").put("topic", "0,推荐"))
        File(data, "template.json").writeText(list.toString())
        // The property is set before the restart and cleared before the restart in finally. Only
        // the server started inside the try serves the edited list.
        System.setProperty("hypnos.stub.data", data.path)
        TestServer.stop()
        TestServer.start()
        try {
            activity.requestTemplate(null)
            waitFor { tabs.tabCount == 3 }
            assertEquals("推荐", tabs.getTabAt(0)!!.text)
            val pager = activity.findViewById<ViewPager>(R.id.view_pager)
            waitFor { pager.childCount > 0 && names(pager).isNotEmpty() }
            // The first page holds only the new template, since it alone carries the new topic.
            assertEquals(listOf("毕业季"), names(pager))
        } finally {
            // Clearing the property, deleting the directory and restarting run even when an
            // assertion above fails.
            System.clearProperty("hypnos.stub.data")
            data.deleteRecursively()
            TestServer.stop()
            TestServer.start()
        }
    }

    @Test
    fun unreachableServerShowsAToast() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Waiting for the first load keeps its answer from mixing with the failed refresh.
        waitFor { activity.findViewById<TabLayout>(R.id.tab_layout).tabCount == 2 }
        TestServer.stop()
        try {
            activity.requestTemplate(null)
            waitFor { ShadowToast.getTextOfLatestToast() != null }
            // Only that the toast has some text is checked, not its wording.
            assertTrue(ShadowToast.getTextOfLatestToast().isNotEmpty())
        } finally {
            TestServer.start()
        }
    }
}
