/*
 * Shows a horizontal, spaced list of filters and reports the chosen one to the hosting
 * MediaEditorActivity. newInstance stores a filter options string in the fragment's arguments.
 * onViewCreated reads that string back and gives it to a FilterAdapter. The adapter calls back
 * into onClick, which passes the filter to the activity's setFilter.
 */
package com.brinotia.hypnos.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.brinotia.hypnos.R
import com.brinotia.hypnos.activity.MediaEditorActivity
import com.brinotia.hypnos.adapter.FilterAdapter
import com.brinotia.hypnos.entity.FilterInfo
import com.brinotia.hypnos.view.SpacesItemDecoration

class FilterFragment : Fragment(), FilterAdapter.OnClickListener {

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_filter, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The key must match the one written in newInstance; missing arguments give an empty
        // string.
        val options = arguments?.getString("filterOptions") ?: ""
        val adapter = FilterAdapter(this, options)
        // The adapter index is set to 0 before the adapter is attached to the list.
        adapter.setIndex(0)
        val recyclerView = view.findViewById<RecyclerView>(R.id.recycler_view)
        recyclerView.layoutManager = LinearLayoutManager(activity, LinearLayoutManager.HORIZONTAL, false)
        recyclerView.adapter = adapter
        recyclerView.addItemDecoration(
            SpacesItemDecoration(
                resources
                    .getDimensionPixelOffset(R.dimen.boxing_media_margin), 1
            )
        )
    }

    override fun onClick(filter: FilterInfo) {
        // Clicks are ignored when the fragment is detached or its host is a different activity.
        if (null != activity && activity is MediaEditorActivity) {
            (activity as MediaEditorActivity).setFilter(filter)
        }
    }

    companion object {
        private const val ARG = ""
        /**
         * Use this factory so the options reach onViewCreated through arguments, which are kept
         * when the fragment is recreated.
         */
        fun newInstance(filterOptions: String): FilterFragment {
            val args = Bundle()
            args.putString("filterOptions", filterOptions)
            val fragment = FilterFragment()
            fragment.arguments = args
            return fragment
        }
    }
}
