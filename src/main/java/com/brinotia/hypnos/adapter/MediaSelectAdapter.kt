/*
 * Pages one MediaFragment per allowed media type, each created with the same clip settings passed
 * through from the constructor.
 */
package com.brinotia.hypnos.adapter

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter

import com.brinotia.hypnos.fragment.MediaFragment

class MediaSelectAdapter(allowType: String,
                         private val startTime: Int,
                         private val playSpeed: Double,
                         private val transition: String,
                         private val maxWidth: Int,
                         private val maxHeight: Int,
                         private val cutDuration: Int,
                         private val resource: String,
                         private val resourceType: String,
                         fm: FragmentManager) : FragmentStatePagerAdapter(fm) {
    /**
     * Page titles, one per page; the list size is the page count.
     */
    private val mTypes: MutableList<String>

    /**
     * Titles come from substring checks on allowType, image first: a value containing both words
     * gives two pages, and one containing neither gives none.
     */
    init {
        mTypes = mutableListOf()
        if (allowType.contains("image")) mTypes.add("图片")
        if (allowType.contains("video")) mTypes.add("视频")
    }

    /**
     * Return the Fragment associated with a specified position.
     */
    override fun getItem(position: Int): Fragment {
        // The fragment gets only the page index to tell pages apart; every other argument is the
        // same for each page.
        return MediaFragment.newInstance(position, startTime, playSpeed,
                transition, maxWidth, maxHeight, cutDuration, resource, resourceType)
    }

    override fun getCount(): Int {
        return mTypes.size
    }

    override fun getPageTitle(position: Int): CharSequence? {
        return mTypes[position]
    }

}
