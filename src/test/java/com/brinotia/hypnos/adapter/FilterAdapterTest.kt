/*
 * Checks which filters FilterAdapter lists for a given options string. Each position is bound into
 * a fresh holder, and the holder's label is read, so the test sees the adapter's names in the
 * adapter's order. Known names appear in the options' order, unknown names are dropped, and an
 * empty string gives the full built-in list.
 */
package com.brinotia.hypnos.adapter

import android.widget.FrameLayout
import com.brinotia.hypnos.entity.FilterInfo
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/**
 * The filter list the media editor offers: every built-in filter without options, else the
 * options' names in their order, unknown names dropped.
 */
@RunWith(RobolectricTestRunner::class)
class FilterAdapterTest {

    private fun names(options: String): List<String> {
        // The click listener does nothing, because only the labels are checked.
        val adapter = FilterAdapter(object : FilterAdapter.OnClickListener {
            override fun onClick(filter: FilterInfo) {}
        }, options)
        val parent = FrameLayout(RuntimeEnvironment.getApplication())
        return (0 until adapter.itemCount).map {
            // Each position is bound into a new holder under a plain FrameLayout parent.
            val holder = adapter.onCreateViewHolder(parent, 0)
            adapter.onBindViewHolder(holder, it)
            (holder as FilterAdapter.ViewHolder).textView.text.toString()
        }
    }

    @Test
    fun optionsPickAndOrderTheFilters() {
        // "sepia" is not a known name, so four options give three labels, in the options' order.
        assertEquals(listOf("朋克", "黑白", "冷霜"), names("[\"punk\",\"sepia\",\"blackwhite\",\"coldfrost\"]"))
        // When every option is unknown, the list is empty rather than the full list.
        assertEquals(emptyList<String>(), names("[\"sepia\"]"))
        // An empty options string gives all 12 built-in filters.
        val all = names("")
        assertEquals(12, all.size)
        assertEquals(listOf("原图", "多彩", "黑白"), all.take(3))
    }
}
