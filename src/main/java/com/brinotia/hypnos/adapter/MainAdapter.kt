/*
 * Shows a list of TemplateItem entries as cards whose height follows each item's own aspect ratio,
 * loading each snapshot with Glide. setEffect fills the list and deleteItem shrinks it. Clicks and
 * long clicks on a card are passed, with that card's item, to whichever listeners are set. A
 * listener set after binding still takes effect, because the bound lambdas read the listener
 * fields only when they fire.
 */
package com.brinotia.hypnos.adapter

import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.RequestOptions
import com.brinotia.hypnos.R
import com.brinotia.hypnos.entity.TemplateItem

class MainAdapter : RecyclerView.Adapter<MainAdapter.ViewHolder>() {

    /**
     * Backing list; the positions the RecyclerView passes in index straight into it.
     */
    private val mEffects = mutableListOf<TemplateItem>()
    private var mOnClickListener: OnClickListener? = null
    private var mOnLongClickListener: OnLongClickListener? = null

    /**
     * Replaces the contents; no change is signalled to the RecyclerView here.
     */
    fun setEffect(effects: List<TemplateItem>) {
        mEffects.clear()
        mEffects.addAll(effects)
    }

    fun setOnClickListener(l: OnClickListener) {
        mOnClickListener = l
    }

    fun setOnLongClick(l: OnLongClickListener) {
        mOnLongClickListener = l
    }

    /**
     * Removes every entry whose id matches, as the database deletes them by that id, and returns
     * true when the list is then empty. An unknown id leaves the list unchanged.
     */
    fun deleteItem(id: Int): Boolean {
        // From the end, so a removal leaves the positions still to check in place.
        for (index in mEffects.indices.reversed()) {
            if (mEffects[index].id == id) {
                mEffects.removeAt(index)
                notifyItemRemoved(index)
            }
        }
        // An id that matches several entries removes each one and notifies each in turn, highest
        // index first.
        return mEffects.isEmpty()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_main, parent, false)
        return ViewHolder(view)
    }

    override fun getItemCount(): Int {
        return mEffects.size
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = mEffects[position]
        // 动态更改view的大小
        val effectLayoutParams = holder.backgroundImageLayout.layoutParams
        // Each card takes half the screen width less 4dp; for example, 1080px wide at density 3
        // gives 540 - 12 = 528px.
        effectLayoutParams.width = holder.backgroundImageLayout.context.resources.displayMetrics.widthPixels / 2 -
                TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4F, holder.itemView.resources.displayMetrics).toInt()
        // 根据 height width改变view的显示大小
        effectLayoutParams.height = (effectLayoutParams.width * (item.height.toFloat() / item.width)).toInt()
        // 改变layoutParams之后重新设置layoutParams
        holder.backgroundImageLayout.layoutParams = effectLayoutParams

        // frame(100) asks Glide for the frame at 100 microseconds when the snapshot is a video;
        // the default drawable is shown while loading and on failure.
        val options = RequestOptions()
                .fitCenter()
                .placeholder(R.drawable.bg_default)
                .error(R.drawable.bg_default)
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .frame(100)
        Glide.with(holder.backgroundImage)
                .asBitmap()
                .load(item.snapshot)
                .apply(options)
                .into(holder.backgroundImage)
        // 设置文本内容
        holder.name.text = item.name
        // The item captured here is the one bound at this time, so a recycled view reports its
        // latest bound item.
        holder.itemView.setOnClickListener {
            mOnClickListener?.onClick(item)
        }
        // Returning false leaves the long press reported as unconsumed.
        holder.itemView.setOnLongClickListener {
            mOnLongClickListener?.onLongClick(item)
            false
        }
    }

    /*
     * 在该RecyclerView的Adapter中，继承ViewHolder子类为Item创建View对象，并进行过程中的视图引用
     *
     */

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        val backgroundImageLayout: FrameLayout = itemView.findViewById(R.id.effect_item_background_layout)
        val backgroundImage: ImageView = itemView.findViewById(R.id.effect_item_background)
        val name: TextView = itemView.findViewById(R.id.effect_item_name)

    }

    interface OnClickListener {
        fun onClick(effect: TemplateItem)
    }

    interface OnLongClickListener {
        fun onLongClick(effect: TemplateItem)
    }

}
