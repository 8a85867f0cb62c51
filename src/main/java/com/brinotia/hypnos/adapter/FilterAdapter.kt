/*
 * Supplies a RecyclerView with one row per color filter, each showing a preview icon and a name,
 * and highlights one selected row. The init block fills a fixed list of twelve FilterInfo entries.
 * When given a non-empty JSON array of lut names, it replaces that list with the matching entries
 * in the array's order. A row click reports the FilterInfo to the listener, then records the row
 * as selected and rebinds every row so only that row shows the primary-color background.
 */
package com.brinotia.hypnos.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.brinotia.hypnos.R
import com.brinotia.hypnos.entity.FilterInfo
import com.brinotia.hypnos.util.FilterType
import org.json.JSONArray

class FilterAdapter(private val listener: OnClickListener, filterOptions: String) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Backing list for all rows, fixed once init finishes.
     */
    private var mFilters = mutableListOf<FilterInfo>()
    /**
     * Position of the highlighted row; -1 matches no position, so nothing is highlighted.
     */
    private var mIndex = -1

    init {
        mFilters.add(
            FilterInfo(
                "原图",
                R.drawable.filter_preview_1_original,
                "",
                "",
                FilterType.NORMAL
            )
        )
        mFilters.add(
            FilterInfo(
                "多彩",
                R.drawable.filter_preview_4_f6_manycolors,
                "filter_effect_4_manycolors.png",
                "manycolors",
                FilterType.MANY_COLORS
            )
        )
        mFilters.add(
            FilterInfo(
                "黑白",
                R.drawable.filter_preview_5_f11_blackwhite,
                "filter_effect_5_f11_blackwhite.png",
                "blackwhite",
                FilterType.BLACK_WHITE
            )
        )
        mFilters.add(
            FilterInfo(
                "午后",
                R.drawable.filter_preview_6_f5_noonafter,
                "filter_effect_6_f5_noonafter.png",
                "noonafter",
                FilterType.NOON_AFTER
            )
        )
        mFilters.add(
            FilterInfo(
                "朋克",
                R.drawable.filter_preview_7_f10_punk,
                "filter_effect_7_f10_punk.png",
                "punk",
                FilterType.PUNK
            )
        )
        mFilters.add(
            FilterInfo(
                "工业",
                R.drawable.filter_preview_8_f4_industry,
                "filter_effect_8_f4_industry.png",
                "industry",
                FilterType.INDUSTRY
            )
        )
        mFilters.add(
            FilterInfo(
                "唯美",
                R.drawable.filter_preview_9_f8_onlybeauty,
                "filter_effect_9_f8_onlybeauty.png",
                "onlybeauty",
                FilterType.ONLY_BEAUTY
            )
        )
        mFilters.add(
            FilterInfo(
                "淡粉",
                R.drawable.filter_preview_10_f9_tinypink,
                "filter_effect_10_f9_tinypink.png",
                "tinypink",
                FilterType.TINY_PINK
            )
        )
        mFilters.add(
            FilterInfo(
                "夏日",
                R.drawable.filter_preview_11_f7_summerday,
                "filter_effect_11_f7_summerday.png",
                "summerday",
                FilterType.SUMMER_DAY
            )
        )
        mFilters.add(
            FilterInfo(
                "青柠",
                R.drawable.filter_preview_12_f3_cyanlemon,
                "filter_effect_12_f3_cyanlemon.png",
                "cyanlemon",
                FilterType.CYANLEMON
            )
        )
        mFilters.add(
            FilterInfo(
                "骄阳",
                R.drawable.filter_preview_13_f2_proudsunny,
                "filter_effect_13_f2_proudsunny.png",
                "proudsunny",
                FilterType.PROUDSUNNY
            )
        )
        mFilters.add(
            FilterInfo(
                "冷霜",
                R.drawable.filter_preview_14_f1_coldfrost,
                "filter_effect_14_f1_coldfrost.png",
                "coldfrost",
                FilterType.COLD_FROST
            )
        )

        // An empty string keeps all twelve filters; otherwise the text must parse as a JSON array,
        // or JSONArray throws JSONException.
        if (filterOptions.isNotEmpty()) {
            val jsonArray = JSONArray(filterOptions)
            val tempFilters = mutableListOf<FilterInfo>()
            // The outer loop walks the array, so the result follows the caller's order. Names
            // matching no filterLut are dropped, a name listed twice adds that filter twice, and
            // an array with no matches leaves the adapter empty. For example, an array naming the
            // fifth filter's lut and then the second's yields just those two, fifth first.
            for (i in 0 until jsonArray.length()) {
                val str = jsonArray.getString(i)
                for (filter in mFilters) {
                    if (str == filter.filterLut) {
                        tempFilters.add(filter)
                    }
                }
            }
            // The list is replaced in place after the scan, since clearing it first would leave
            // nothing to match against.
            mFilters.clear()
            mFilters.addAll(tempFilters)
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_filter, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (holder is ViewHolder) {
            val filter = mFilters[position]
            holder.imageView.setImageResource(filter.icon)
            holder.textView.text = filter.name
            // Selection is shown by the name's background: colorPrimary for the selected row and
            // transparent for the others. Both branches set it because recycled holders keep their
            // previous color.
            if (mIndex == position) {
                holder.textView.setBackgroundColor(
                    ContextCompat.getColor(
                        holder.itemView.context,
                        R.color.colorPrimary
                    )
                )
            } else {
                holder.textView.setBackgroundColor(
                    ContextCompat.getColor(
                        holder.itemView.context,
                        android.R.color.transparent
                    )
                )
            }
            // The listener hears of the click before the index changes. The position is captured
            // at bind time, and it stays current because every click rebinds all rows.
            holder.itemView.setOnClickListener {
                listener.onClick(filter)
                mIndex = position
                notifyDataSetChanged()
            }
        }
    }

    override fun getItemCount(): Int {
        return mFilters.size
    }

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val imageView: ImageView = itemView.findViewById(R.id.image_view)
        val textView: TextView = itemView.findViewById(R.id.text_view)
    }

    interface OnClickListener {
        fun onClick(filter: FilterInfo)
    }

    /**
     * Sets the highlighted row without notifying the adapter, so it shows on the next bind, for
     * example when called before the adapter is attached or when followed by a refresh.
     */
    fun setIndex(index: Int) {
        mIndex = index
    }
}
