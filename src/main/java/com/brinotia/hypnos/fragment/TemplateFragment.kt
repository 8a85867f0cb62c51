/*
 * Turns the JSON passed through newInstance into template cards and opens TemplateActivity for the
 * tapped card after logging a click event. The same Gson instance parses the list in onViewCreated
 * and re-serializes the tapped item for TemplateActivity, so both sides use its date pattern and
 * include null fields. Pulling to refresh hands the SwipeRefreshLayout to
 * MainActivity.requestTemplate.
 */
package com.brinotia.hypnos.fragment

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.StaggeredGridLayoutManager
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.google.gson.GsonBuilder
import com.google.gson.reflect.TypeToken
import com.brinotia.hypnos.R
import com.brinotia.hypnos.activity.MainActivity
import com.brinotia.hypnos.activity.TemplateActivity
import com.brinotia.hypnos.adapter.MainAdapter
import com.brinotia.hypnos.databinding.FragmentMainBinding
import com.brinotia.hypnos.entity.TemplateItem
import com.brinotia.hypnos.util.HypnosUtil
import com.brinotia.hypnos.view.SpacesItemDecoration
import java.io.BufferedReader
import java.io.InputStreamReader
import java.util.Properties

/**
 * ARG holds a JSON list of TemplateItem that the adapter shows in a 2-column staggered grid.
 */
class TemplateFragment : Fragment(), MainAdapter.OnClickListener {
    companion object {
        private const val ARG = "arg"

        fun newInstance(templatesJson: String): TemplateFragment {
            val bundle = Bundle().apply {
                putString(ARG, templatesJson)
            }
            return TemplateFragment().apply {
                arguments = bundle
            }
        }
    }

    private val mAdapter = MainAdapter()
    /**
     * Dates use a quoted T and Z as fixed characters around a time with milliseconds;
     * serializeNulls writes null fields out instead of dropping them.
     */
    private val mGson = GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").serializeNulls().create()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return FragmentMainBinding.inflate(inflater, container, false).root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val activity = activity
        val recyclerView = view.findViewById<RecyclerView>(R.id.recycler_view)
        recyclerView.layoutManager = StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL)
        recyclerView.addItemDecoration(SpacesItemDecoration(resources.getDimensionPixelOffset(R.dimen.boxing_media_margin), 2))
        recyclerView.adapter = mAdapter

        // The click listener is set only when arguments exist, so without them the grid stays
        // empty and taps do nothing.
        arguments?.let {
            // An anonymous TypeToken subclass keeps the List element type, which a plain class
            // literal would lose to erasure.
            val type = object : TypeToken<List<TemplateItem>>() {}.type
            val dms: List<TemplateItem> = mGson.fromJson(it.getString(ARG), type)
            mAdapter.setEffect(dms)
            mAdapter.setOnClickListener(this)
        }
        val swipeRefreshLayout = view.findViewById<SwipeRefreshLayout>(R.id.swipe_refresh_layout)
        activity?.let {
            swipeRefreshLayout.setColorSchemeColors(ContextCompat.getColor(it, R.color.colorPrimary))
            // The it here is the host activity from the enclosing let; a host other than
            // MainActivity makes the refresh do nothing.
            swipeRefreshLayout.setOnRefreshListener {
                (it as? MainActivity)?.requestTemplate(swipeRefreshLayout)
            }
        }
    }

    override fun onClick(effect: TemplateItem) {
        activity?.let {
            val param = Properties()
            param.setProperty("template_id", effect.id.toString())
            HypnosUtil.trackCustomEvent(it, "template_click", param)
        }
        // The whole item travels as a JSON string under template, so TemplateActivity must parse
        // it with a compatible Gson setup.
        startActivity(Intent(activity, TemplateActivity::class.java).apply {
            putExtra("template", mGson.toJson(effect))
        })
    }

    // Reads the asset named by the fragment argument into a single string.
    @Suppress("unused")
    private val body: String
        get() {
            val sb = StringBuilder()
            // The asset is opened before the try, so a failed open is not caught here; the stream
            // is null when there is no activity.
            val inputStream = activity?.assets?.open(arguments?.getString(ARG) ?: "")
            try {
                // A null stream makes the reader constructor throw inside the try, so the getter
                // then returns an empty string.
                val bufferedReader = BufferedReader(InputStreamReader(inputStream))
                // readLine drops line terminators, so lines a and b come back joined as ab.
                var str = bufferedReader.readLine()
                while (str != null) {
                    sb.append(str)
                    str = bufferedReader.readLine()
                }
            } catch (e: Exception) {
                // A read failure is only printed, and whatever was read so far is returned.
                e.printStackTrace()
            } finally {
                // Close errors are printed and swallowed so they cannot replace the result.
                inputStream?.let {
                    try {
                        it.close()
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
            }
            return sb.toString()
        }
}
