/*
 * Shows the available transitions in a horizontal list and passes the user's choice to the editor
 * screen. newInstance stores the current transition in the fragment arguments under ARG, and
 * onViewCreated reads it back into the adapter. The adapter calls onClick on this fragment when an
 * item is tapped, and onClick forwards the chosen value to MediaEditorActivity.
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
import com.brinotia.hypnos.adapter.TransitionAdapter
import com.brinotia.hypnos.entity.TransitionInfo
import com.brinotia.hypnos.view.SpacesItemDecoration

class TransitionFragment : Fragment(), TransitionAdapter.OnClickListener {
    companion object {
        private val ARG = ""
        /**
         * Because the value travels in the arguments Bundle, it is restored when the system
         * recreates the fragment.
         */
        fun newInstance(transition: String): TransitionFragment {
            val args = Bundle()
            args.putString(ARG, transition)

            val fragment = TransitionFragment()
            fragment.arguments = args
            return fragment
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_filter, container, false);
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The fragment is the adapter's click listener, so taps reach onClick below; with no
        // arguments, setTransition is never called.
        var adapter = TransitionAdapter(this)
        arguments?.let {
            adapter.setTransition(it.getString(ARG))
        }
        val recyclerView = view.findViewById(R.id.recycler_view) as RecyclerView
        recyclerView.layoutManager = LinearLayoutManager(activity, LinearLayoutManager.HORIZONTAL, false)
        recyclerView.adapter = adapter
        recyclerView.addItemDecoration(SpacesItemDecoration(resources.getDimensionPixelOffset(R.dimen.boxing_media_margin), 1))
    }

    /**
     * Taps are dropped when the fragment is detached or hosted by any other activity.
     */
    override fun onClick(transitionInfo: TransitionInfo) {
        if (activity != null && activity is MediaEditorActivity) {
            (activity as MediaEditorActivity).setTransition(transitionInfo.transition)
        }
    }
}
