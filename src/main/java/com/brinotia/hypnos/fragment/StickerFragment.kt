/*
 * Shows stickers in a horizontal list and passes the drawable resource id of a tapped sticker to
 * the host editor; taps do nothing when the host is not a MediaEditorActivity.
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
import com.brinotia.hypnos.adapter.StickerAdapter
import com.brinotia.hypnos.view.SpacesItemDecoration

class StickerFragment : Fragment(), StickerAdapter.OnClickListener {
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Reuses the filter screen layout, which must contain a RecyclerView with the id
        // recycler_view.
        return inflater.inflate(R.layout.fragment_filter, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val adapter = StickerAdapter(this)
        val recyclerView = view.findViewById<RecyclerView>(R.id.recycler_view)
        recyclerView.layoutManager = LinearLayoutManager(activity, LinearLayoutManager.HORIZONTAL, false)
        recyclerView.adapter = adapter
        // A span of 1 is passed to the spacing decoration to match the single-row linear list.
        recyclerView.addItemDecoration(SpacesItemDecoration(resources.getDimensionPixelOffset(R.dimen.boxing_media_margin), 1))
    }

    override fun onClick(drawable: Int) {
        // Copied to a local val so the smart cast after the is check holds for the call.
        val activity = activity
        if (activity is MediaEditorActivity) {
            activity.setSticker(drawable)
        }
    }
}
