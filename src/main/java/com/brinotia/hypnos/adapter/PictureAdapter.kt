/*
 * Shows media files in a three-column grid of square thumbnails, with a duration label and, for
 * videos, a size label that turns red at 15 or more. addMedias replaces the whole list and
 * refreshes the view, and a tap reports the tapped MediaInfo to the listener.
 */
package com.brinotia.hypnos.adapter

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
import com.brinotia.hypnos.entity.MediaInfo

import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

class PictureAdapter : RecyclerView.Adapter<PictureAdapter.ViewHolder>() {

    /**
     * Backing list, replaced as a whole by addMedias.
     */
    private val mMedias = mutableListOf<MediaInfo>()
    private var mListener: OnClickListener? = null

    fun addMedias(medias: List<MediaInfo>) {
        mMedias.clear()
        mMedias.addAll(medias)
        notifyDataSetChanged()
    }

    fun setOnClickListener(l: OnClickListener) {
        mListener = l
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_picture, parent, false)
        return ViewHolder(view)
    }

    override fun getItemCount(): Int {
        return mMedias.size
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {

        //计算宽度
        val width = holder.itemView.resources.displayMetrics.widthPixels
        val layoutParams = holder.itemView.layoutParams
        // The width is a third of the screen after four margins: 1080px with 8px margins gives
        // (1080 - 32) / 3 = 349px.
        layoutParams.width = (width - holder.itemView.resources.getDimensionPixelOffset(R.dimen.boxing_media_margin) * 4) / 3
        layoutParams.height = layoutParams.width
        holder.itemView.layoutParams = layoutParams

        val media = mMedias[position]

        // centerCrop fills the square cell; frame(100) takes the video frame at 100 microseconds.
        val options = RequestOptions()
                .centerCrop()
                .placeholder(R.drawable.bg_default)
                .frame(100)
        // Uses the thumbnail file only when its path is set and the file exists; otherwise it
        // loads the media file itself.
        val imagePath = if (media.thumbPath.isNotEmpty() && File(media.thumbPath).exists()) {
            media.thumbPath
        } else {
            media.filePath
        }
        Glide.with(holder.thumbnailImage)
                .asBitmap()
                .load(imagePath)
                .apply(options)
                .into(holder.thumbnailImage)

        // show duration
        if (media.duration > 0) {
            // Duration is in milliseconds and shown as minutes and seconds, e.g. 65000 gives
            // 01:05. Minutes wrap past an hour. UTC, so no zone offset is added.
            val format = SimpleDateFormat("mm:ss", Locale.US)
            format.timeZone = TimeZone.getTimeZone("UTC")
            holder.duration.text = format.format(Date(media.duration.toLong()))
        }

        // 视频,显示大小
        if (media.mimeType.startsWith("video/")) {
            // 选取字符串的前4位
            holder.fileSize.visibility = View.VISIBLE
            var fileSize = media.fileSize.toString()

            // Keeps at most four characters of the number's text, so 12.345 shows as 12.3M and 5.0
            // as 5.0M; the 15 check below uses the full value.
            if (fileSize.length >= 4) {
                fileSize = fileSize.substring(0, 4)
            }
            holder.fileSize.text = "$fileSize" + "M"
            // 文件大小达到 15M 时显示为红色
            if (media.fileSize >= 15) {
                val color = ContextCompat.getColor(holder.fileSize.context, android.R.color.holo_red_dark)
                holder.fileSize.setTextColor(color)
                holder.duration.setTextColor(color)
            } else {
                // Both labels are reset to white, so a recycled view that was red does not keep
                // its colour.
                val color = ContextCompat.getColor(holder.fileSize.context, android.R.color.white)
                holder.fileSize.setTextColor(color)
                holder.duration.setTextColor(color)
            }
        } else {
            // Non-video items hide the size label; the duration label is written only when the
            // duration is positive.
            holder.fileSize.visibility = View.GONE
        }

        // The click handler is attached only when a listener is already set at bind time, so
        // setOnClickListener must be called before items are bound for it to apply to them.
        if (mListener != null) {
            holder.itemView.setOnClickListener {
                mListener?.onClick(media)
            }
        }
    }

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        // 获得对应的child view 最终相当与ViewGroup.findViewById(@IdRes int id)
        val thumbnailImage: ImageView = itemView.findViewById(R.id.thumbnail_image)
        val duration: TextView = itemView.findViewById(R.id.video_duration)
        val fileSize: TextView = itemView.findViewById(R.id.file_size)
    }

    interface OnClickListener {
        fun onClick(media: MediaInfo)
    }

}
