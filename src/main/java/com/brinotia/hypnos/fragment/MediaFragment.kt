/*
 * Shows the device's pictures or videos in a three-column grid and passes the tapped item to an
 * editor, chosen by the position argument: 0 means pictures cropped with UCrop, and any other
 * value means videos trimmed in VideoTrimActivity. newInstance packs every setting into the
 * arguments Bundle. onViewCreated loads the matching media list from an RxJava observable. onClick
 * checks the file, then startVideoTrim reads the arguments back and launches the editor. A
 * successful result reaching onActivityResult is handed to the host activity, which then finishes.
 */
package com.brinotia.hypnos.fragment

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.afollestad.materialdialogs.MaterialDialog
import com.brinotia.hypnos.R
import com.brinotia.hypnos.activity.VideoTrimActivity
import com.brinotia.hypnos.adapter.PictureAdapter
import com.brinotia.hypnos.entity.MediaInfo
import com.brinotia.hypnos.util.HypnosUtil
import com.brinotia.hypnos.util.ThumbnailTask
import com.brinotia.hypnos.view.SpacesItemDecoration
import com.yalantis.ucrop.UCrop
import com.yalantis.ucrop.UCropActivity
import io.reactivex.android.schedulers.AndroidSchedulers
import java.io.File
import java.util.Locale
import java.util.Properties

class MediaFragment : Fragment(), PictureAdapter.OnClickListener {
    companion object {
        fun newInstance(
            position: Int, startTime: Int, playSpeed: Double, transition: String, maxWidth: Int, maxHeight: Int, cutDuration: Int, resource: String,
            resourceType: String
        ): MediaFragment {
            // Keys written here must match the ones read back in startVideoTrim; some use the
            // private constants and others plain string literals, so a renamed literal must be
            // changed in both places.
            val bundle = Bundle()
            bundle.putInt(POSITION, position)
            bundle.putInt("start_time", startTime)
            bundle.putInt(MAX_WIDTH, maxWidth)
            bundle.putInt(MAX_HEIGHT, maxHeight)
            bundle.putInt(CUT_DURATION, cutDuration)
            bundle.putString("transition", transition)
            bundle.putDouble(PLAY_SPEED, playSpeed)
            bundle.putString("resource", resource)
            bundle.putString("resource_type", resourceType)
            val fragment = MediaFragment()
            fragment.arguments = bundle
            return fragment
        }

        private const val POSITION = "position"
        private const val MAX_WIDTH = "max_width"
        private const val MAX_HEIGHT = "max_height"
        private const val CUT_DURATION = "cut_duration"
        private const val PLAY_SPEED = "play_speed"
    }

    /**
     * Created with the fragment rather than the view, so it outlives view recreation;
     * onViewCreated attaches it to each new RecyclerView.
     */
    private val mAdapter = PictureAdapter()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_picture, container, false)
    }

    /**
     * The Disposable returned by subscribe is not kept, and this annotation stops lint from
     * flagging that.
     */
    @SuppressLint("CheckResult")
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val recyclerView = view.findViewById<RecyclerView>(R.id.picture_recycler)
        recyclerView.layoutManager = GridLayoutManager(activity, 3)
        recyclerView.addItemDecoration(SpacesItemDecoration(resources.getDimensionPixelOffset(R.dimen.boxing_media_margin), 3))
        recyclerView.adapter = mAdapter
        mAdapter.setOnClickListener(this)
        // getInt returns 0 for a missing key, so -1 appears only when there are no arguments at
        // all; every value other than 0 loads videos.
        val position = arguments?.getInt(POSITION) ?: -1
        val observable = if (position == 0) {
            ThumbnailTask.loadPicture(view.context)
        } else {
            ThumbnailTask.loadVideo(view.context)
        }
        // Results are delivered on the main thread because addMedias changes adapter data; errors
        // are only printed, which leaves the grid empty.
        observable.observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    mAdapter.addMedias(it)
                }, {
                    it.printStackTrace()
                })
    }

    /**
     * Runs on a grid tap; a missing file stops with a short toast, and a size of 15 or more asks
     * for confirmation first.
     */
    override fun onClick(media: MediaInfo) {
        val file = File(media.filePath)
        if (!file.exists()) {
            Toast.makeText(activity, "文件不存在", Toast.LENGTH_SHORT).show()
            return
        }
        // The dialog reads the size as megabytes, and the size text is cut to four characters, so
        // 15.6789 shows as 15.6 and 123.45 as 123.
        if (media.fileSize >= 15) {
            var string = media.fileSize.toString()
            if (string.length >= 4) {
                string = string.substring(0, 4)
            }
            // Only the negative button continues to startVideoTrim; the positive button has no
            // callback, so the user picks again from the grid.
            activity?.let { activity ->
                MaterialDialog.Builder(activity)
                        .content("视频文件过大($string" + "M),建议选择15M以下视频")
                        .positiveText("重新选择")
                        .negativeText("继续")
                        .onNegative(MaterialDialog.SingleButtonCallback { _, _ ->
                            startVideoTrim(media)
                        })
                        .show()
            }
        } else {
            startVideoTrim(media)
        }
    }

    /**
     * Reads the settings back with fallbacks for absent arguments: position -1, zero width and
     * height, empty strings, speed 1.0 and start time 0.
     */
    private fun startVideoTrim(media: MediaInfo) {
        val position = arguments?.getInt(POSITION) ?: -1
        val width = arguments?.getInt(MAX_WIDTH) ?: 0
        val height = arguments?.getInt(MAX_HEIGHT) ?: 0
        val transition = arguments?.getString("transition") ?: ""
        val playSpeed = arguments?.getDouble(PLAY_SPEED) ?: 1.0
        val resource = arguments?.getString("resource") ?: ""
        val resourceType = arguments?.getString("resource_type") ?: ""
        val startTime = arguments?.getInt("start_time") ?: 0
        if (position == 0) {
            // Both crop URIs use the file scheme; the output name is the current time in
            // milliseconds, so each crop writes a new PNG in the cache directory.
            val sourceUri = Uri.Builder().scheme("file").appendPath(media.filePath).build()
            val options = UCrop.Options().apply {
                setCompressionFormat(Bitmap.CompressFormat.PNG)
                withMaxResultSize(width, height)
                // The max size and the aspect ratio both come from width and height, so a 720 by
                // 1280 target gives a 9:16 crop box and output capped at 720x1280.
                withAspectRatio(width.toFloat(), height.toFloat())
                setAllowedGestures(UCropActivity.ALL, UCropActivity.ALL, UCropActivity.ALL)
            }
            activity?.let {
                val destinationUri = Uri.Builder().scheme("file").appendPath(HypnosUtil.getCacheDir(it))
                        .appendPath(String.format(Locale.US, "%s.png", System.currentTimeMillis())).build()
                // UCrop is started from the host activity, so its result is delivered to that
                // activity rather than to this fragment's onActivityResult.
                UCrop.of(sourceUri, destinationUri).withOptions(options).start(it)
            }
        } else {
            // Started from the fragment with request code 0, so the trim result comes back to
            // onActivityResult here.
            startActivityForResult(Intent(activity, VideoTrimActivity::class.java).apply {
                putExtra("transition", transition)
                putExtra("video_path", media.filePath)
                putExtra(MAX_WIDTH, width)
                putExtra(MAX_HEIGHT, height)
                putExtra("video_duration", media.duration)
                putExtra(PLAY_SPEED, playSpeed)
                putExtra("resource", resource)
                putExtra("resource_type", resourceType)
                putExtra("start_time", startTime)
                // filterOptions is forwarded unchanged from the host activity's own intent and may
                // be null.
                putExtra("filterOptions", activity?.intent?.getStringExtra("filterOptions"))
                // The cut duration falls back to the clip's own duration only when the key is
                // absent, and newInstance always sets that key.
                putExtra("cut_video_duration", arguments?.getInt(CUT_DURATION, media.duration) ?: media.duration)
            }, 0)
        }
        // Logged for both branches after the launch, with the position as the type.
        activity?.let {
            val param = Properties()
            param.setProperty("type", position.toString())
            HypnosUtil.trackCustomEvent(it, "replace_template_resource", param)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Any request code with RESULT_OK counts as success: the data gets type 1 when present,
        // and the host activity returns it to its own caller and closes. Other result codes leave
        // the picker open.
        if (resultCode == Activity.RESULT_OK) {
            data?.putExtra("type", 1)
            activity?.setResult(Activity.RESULT_OK, data)
            activity?.finish()
        }
    }
}
