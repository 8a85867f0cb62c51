/*
 * Shows a fixed list of thirteen transition effects, each with an animated GIF preview from the
 * app assets and a text label, and highlights one selected effect by its key string. A click
 * reports the row's TransitionInfo to the listener, stores its key as the selection and redraws
 * every row. setTransition presets the selection without redrawing, so it only shows on rows bound
 * after the call.
 */
package com.brinotia.hypnos.adapter

import android.net.Uri
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.brinotia.hypnos.R
import com.brinotia.hypnos.entity.TransitionInfo

class TransitionAdapter(private val listener: OnClickListener) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Filled once in init and never changed, so positions stay stable and getItemCount is always
     * thirteen.
     */
    private val mTransitions: MutableList<TransitionInfo> = mutableListOf()
    /**
     * Key of the highlighted item, compared by string equality with each
     * TransitionInfo.transition.
     */
    private var mTransiton: String = ""

    /**
     * Shared by every bind; the default background shows while a GIF loads or if loading fails.
     */
    val options = RequestOptions()
        .centerCrop()
        .error(R.drawable.bg_default)
        .placeholder(R.drawable.bg_default)
        .frame(1000)

    init {
        mTransitions.add(TransitionInfo("斜变", "t2d2lines"))
        mTransitions.add(TransitionInfo("光线", "t2dboard"))
        mTransitions.add(TransitionInfo("交错", "t2dcross"))
        mTransitions.add(TransitionInfo("落块", "t2ddropsquare"))
        mTransitions.add(TransitionInfo("矩形", "t2drectangle"))
        mTransitions.add(TransitionInfo("旋转", "t2drotate"))
        mTransitions.add(TransitionInfo("页窗", "t2dshutter"))
        mTransitions.add(TransitionInfo("划变", "t2dslide"))
        mTransitions.add(TransitionInfo("方形", "t2dsquare"))
        mTransitions.add(TransitionInfo("条形", "t2dstripe"))
        mTransitions.add(TransitionInfo("梯形", "t2dtrapezoid"))
        mTransitions.add(TransitionInfo("三角", "t2dtriangle"))
        mTransitions.add(TransitionInfo("波动", "t2dwave"))
    }

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val imageView: ImageView = itemView.findViewById(R.id.image_view)
        val textView: TextView = itemView.findViewById(R.id.text_view)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_transition, parent, false)
        return ViewHolder(view)
    }

    override fun getItemCount(): Int {
        return mTransitions.size
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (holder is ViewHolder) {
            val transitionInfo = mTransitions[position]
            holder.textView.text = transitionInfo.name

            // Both branches set a colour because a recycled view keeps the background of its last
            // item.
            if (mTransiton == transitionInfo.transition) {
                holder.textView.setBackgroundColor(ContextCompat.getColor(holder.itemView.context, R.color.colorPrimary))
            } else {
                holder.textView.setBackgroundColor(ContextCompat.getColor(holder.itemView.context, android.R.color.transparent))
            }

            Glide.with(holder.imageView)
                .asGif()
                .load(Uri.parse("file:///android_asset/${transitionInfo.transition}.gif"))
                .apply(options)
                .into(holder.imageView)
            // The key is stored before notifyDataSetChanged so the rebind highlights the new row
            // and clears the old one; the listener runs first, while the old key is still stored.
            holder.itemView.setOnClickListener {
                listener.onClick(transitionInfo)
                mTransiton = transitionInfo.transition
                notifyDataSetChanged()
            }
        }
    }

    interface OnClickListener {
        fun onClick(transitionInfo: TransitionInfo)
    }

    fun setTransition(transition: String) {
        mTransiton = transition
    }
}
