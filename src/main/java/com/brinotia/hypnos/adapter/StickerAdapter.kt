/*
 * Shows a fixed list of 20 sticker drawables and reports the tapped drawable's resource id to the
 * listener given at construction. The list is built once in init and nothing here changes it, so
 * each position maps to the same sticker for the adapter's lifetime.
 */
package com.brinotia.hypnos.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView

import androidx.recyclerview.widget.RecyclerView

import com.brinotia.hypnos.R

/**
 * The listener is required and stays fixed for the adapter's lifetime.
 */
class StickerAdapter(private val listener: OnClickListener) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    private val mStickers: MutableList<StickerInfo> = mutableListOf()

    /**
     * Insertion order is display order, with sticker_1 at position 0.
     */
    init {
        mStickers.add(StickerInfo(R.drawable.sticker_1))
        mStickers.add(StickerInfo(R.drawable.sticker_2))
        mStickers.add(StickerInfo(R.drawable.sticker_3))
        mStickers.add(StickerInfo(R.drawable.sticker_4))
        mStickers.add(StickerInfo(R.drawable.sticker_5))
        mStickers.add(StickerInfo(R.drawable.sticker_6))
        mStickers.add(StickerInfo(R.drawable.sticker_7))
        mStickers.add(StickerInfo(R.drawable.sticker_8))
        mStickers.add(StickerInfo(R.drawable.sticker_9))
        mStickers.add(StickerInfo(R.drawable.sticker_10))
        mStickers.add(StickerInfo(R.drawable.sticker_11))
        mStickers.add(StickerInfo(R.drawable.sticker_12))
        mStickers.add(StickerInfo(R.drawable.sticker_13))
        mStickers.add(StickerInfo(R.drawable.sticker_14))
        mStickers.add(StickerInfo(R.drawable.sticker_15))
        mStickers.add(StickerInfo(R.drawable.sticker_16))
        mStickers.add(StickerInfo(R.drawable.sticker_17))
        mStickers.add(StickerInfo(R.drawable.sticker_18))
        mStickers.add(StickerInfo(R.drawable.sticker_19))
        mStickers.add(StickerInfo(R.drawable.sticker_20))
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_sticker, parent, false)
        return ViewHolder(view)
    }

    override fun getItemCount(): Int {
        return mStickers.size
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // The adapter is typed on the base ViewHolder, so the type check is needed;
        // onCreateViewHolder builds only this class, so the check always passes.
        if (holder is StickerAdapter.ViewHolder) {
            val sticker = mStickers[position]
            holder.imageView.setImageResource(sticker.drawable)
            // The listener gets the drawable resource id, not the position.
            holder.itemView.setOnClickListener {
                listener.onClick(sticker.drawable)
            }
        }
    }

    /**
     * Wraps one drawable resource id.
     */
    class StickerInfo(val drawable: Int)

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        val imageView: ImageView = itemView.findViewById(R.id.image_view)

    }

    /**
     * Called with a drawable resource id from the list built in init.
     */
    interface OnClickListener {
        fun onClick(drawable: Int)
    }

}
