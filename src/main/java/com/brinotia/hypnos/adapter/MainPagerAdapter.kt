/*
 * Pages one tab per DesignmapTopic, titled by its topic, each showing a TemplateFragment that
 * receives the topic's items as a JSON string. setData swaps the topic list and notifies the
 * pager; because every page reports POSITION_NONE, the pager rebuilds all pages from the new list.
 */
package com.brinotia.hypnos.adapter

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.brinotia.hypnos.entity.DesignmapTopic
import com.brinotia.hypnos.entity.TemplateItem
import com.brinotia.hypnos.fragment.TemplateFragment

class MainPagerAdapter(fm: FragmentManager) : FragmentStatePagerAdapter(fm) {
    private var mItems = mutableListOf<DesignmapTopic>()
    /**
     * Writes null fields and formats dates with that pattern.
     */
    private val mGson: Gson = GsonBuilder()
            .setDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'")
            .serializeNulls()
            .create()

    fun setData(topics: List<DesignmapTopic>) {
        mItems.clear()
        mItems.addAll(topics)
        notifyDataSetChanged()
    }

    /**
     * Return the Fragment associated with a specified position.
     */
    override fun getItem(position: Int): Fragment {
        // The JSON is built fresh on each call, from the list as it stands at that time.
        val json = mGson.toJson(mItems[position].items)
        return TemplateFragment.newInstance(json)
    }

    // Pages are built again from the new topics after setData.
    override fun getItemPosition(`object`: Any): Int {
        return POSITION_NONE
    }

    override fun getCount(): Int {
        return mItems.size
    }

    override fun getPageTitle(position: Int): CharSequence? {
        return mItems[position].topic
    }

    class Item(val topic: String, val sort: String, val items: List<TemplateItem>)

}
