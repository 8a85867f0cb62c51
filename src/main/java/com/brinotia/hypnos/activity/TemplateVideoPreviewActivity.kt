/*
 * Previews a template's looping video and lets the user save it to the device's DCIM folder while
 * a square progress overlay shows the download. onCreate reads the template's video path,
 * snapshot, size and id from the launching intent and sizes the VideoView from that aspect ratio.
 * Choosing the done menu item passes the video URL to downloadVideo, which starts a download and
 * reuses the overlay's visibility as its "already downloading" flag. The download listener stores
 * the total length once it is known, turns offsets into percentages, and finally hides the overlay
 * and shows a toast. The lifecycle callbacks start, pause and stop playback.
 */
package com.brinotia.hypnos.activity

import android.graphics.drawable.Drawable
import android.media.MediaPlayer
import android.os.Bundle
import android.util.TypedValue
import android.view.Gravity
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.FrameLayout
import android.widget.RelativeLayout
import android.widget.Toast
import android.widget.VideoView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import ch.halcyon.squareprogressbar.SquareProgressBar
import com.bumptech.glide.Glide
import com.bumptech.glide.request.target.SimpleTarget
import com.bumptech.glide.request.transition.Transition
import com.brinotia.hypnos.R
import com.brinotia.hypnos.util.HypnosUtil
import com.liulishuo.okdownload.DownloadTask
import com.liulishuo.okdownload.SpeedCalculator
import com.liulishuo.okdownload.core.breakpoint.BlockInfo
import com.liulishuo.okdownload.core.breakpoint.BreakpointInfo
import com.liulishuo.okdownload.core.cause.EndCause
import com.liulishuo.okdownload.core.listener.DownloadListener4WithSpeed
import com.liulishuo.okdownload.core.listener.assist.Listener4SpeedAssistExtend
import java.io.File
import java.util.Properties

class TemplateVideoPreviewActivity : AppCompatActivity() {
    private lateinit var mVideoView: VideoView
    private var mProgressBarLayout: FrameLayout? = null
    private var mSquareProgressBar: SquareProgressBar? = null
    /**
     * Only ever read in the shown code, so while it stays empty the done action falls back to the
     * intent's template_video path.
     */
    private var mVideoURL: String = ""
    /**
     * Written by infoReady and read by progress as the denominator of the percentage; it stays 0
     * until the download reports its info.
     */
    private var mTotalLength: Long = 0
    /**
     * -1 means no template id came with the intent, and the analytics event is then skipped.
     */
    private var mTemplateId: Int = -1

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_template_video_preview)
        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        mProgressBarLayout = findViewById<FrameLayout>(R.id.progress_bar_layout)
        mSquareProgressBar = findViewById<SquareProgressBar>(R.id.square_progress_bar)

        mSquareProgressBar?.setWidth(8)
        mSquareProgressBar?.setColor("#CC5833")

        // The snapshot is drawn inside the square progress bar, so the overlay shows the
        // template's still while the download runs.
        Glide.with(this)
            .load(intent.getStringExtra("template_snap_shot"))
            .into(object : SimpleTarget<Drawable>() {
                override fun onResourceReady(resource: Drawable, transition: Transition<in Drawable>?) {
                    mSquareProgressBar?.setImageDrawable(resource)
                }
            })
        mVideoView = findViewById<VideoView>(R.id.video_view)
        // The defaults of 1 keep the aspect-ratio division below from dividing by zero when the
        // extras are missing.
        val videoWidth = intent.getIntExtra("template_width", 1)
        val videoHeight = intent.getIntExtra("template_height", 1)
        mTemplateId = intent.getIntExtra("template_id", -1)
        // Adjust the size of the video so it fits on the screen
        val layoutParams = mVideoView.layoutParams as FrameLayout.LayoutParams
        var viewWidth: Int

        // Landscape video uses the full screen width; portrait or square video is narrowed by
        // 160dp. On a 1080px-wide screen at density 3, that gives 1080 - 480 = 600px.
        if (videoWidth > videoHeight) {
            viewWidth = resources.displayMetrics.widthPixels
        } else {
            viewWidth = resources.displayMetrics.widthPixels - TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 160f, getResources().getDisplayMetrics()).toInt()
        }

        layoutParams.width = viewWidth
        // The height keeps the video's aspect ratio: a 720x1280 video at a 600px width gets 600 *
        // (1280 / 720) = 1066px, and a 1920x1080 one at 1080px gets 607px.
        layoutParams.height = (viewWidth * (videoHeight.toFloat() / videoWidth)).toInt()
        layoutParams.gravity = Gravity.CENTER_HORIZONTAL

        mVideoView.setVideoPath(intent.getStringExtra("template_video"))
        // The listener only turns on looping; playback itself is started on the next line and
        // again in onResume.
        mVideoView.setOnPreparedListener(MediaPlayer.OnPreparedListener { mediaPlayer->
            mediaPlayer.isLooping = true
        })
        mVideoView.start()

        HypnosUtil.checkNetwork(this)
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.menu_editor, menu)
        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        // There is no early return, so both checks run and the event still reaches super.
        if (item?.itemId == android.R.id.home) {
            finish()
        }

        if (item?.itemId == R.id.done) {
            var url = if (mVideoURL.length == 0) intent.getStringExtra("template_video") else mVideoURL
            if (mTemplateId != -1) {
                val prop = Properties()
                prop.setProperty("template_id", mTemplateId.toString())
                HypnosUtil.trackCustomEvent(this, "save_album_click", prop)
            }
            downloadVideo(url)
        }

        return super.onOptionsItemSelected(item)
    }

    private fun downloadVideo(url: String) {
        // The visible overlay means a download is already running, so a second tap does nothing
        // until taskEnd hides it again.
        if (mProgressBarLayout?.visibility == View.VISIBLE) return

        // Only the parent directory is given, so the file name is left to the download library.
        val task = DownloadTask.Builder(url, File("/sdcard/DCIM"))
            .build()

        mProgressBarLayout?.visibility = View.VISIBLE

        task.enqueue(object :DownloadListener4WithSpeed() {
            override fun progressBlock(task: DownloadTask, blockIndex: Int, currentBlockOffset: Long, blockSpeed: SpeedCalculator) {
            }

            override fun infoReady(task: DownloadTask, info: BreakpointInfo, fromBreakpoint: Boolean, model: Listener4SpeedAssistExtend.Listener4SpeedModel) {
                // The total length is stored here because progress gets only the current offset.
                mTotalLength = info.totalLength
            }

            override fun progress(task: DownloadTask, currentOffset: Long, taskSpeed: SpeedCalculator) {
                // 2,500,000 of 10,000,000 bytes gives 0.25 * 100 = 25. The result depends on
                // infoReady having already set mTotalLength.
                mSquareProgressBar?.setProgress(((currentOffset.toFloat() / mTotalLength.toFloat()) * 100).toInt())
            }

            override fun taskEnd(task: DownloadTask, cause: EndCause, realCause: java.lang.Exception?, taskSpeed: SpeedCalculator) {
                // Listener callbacks may arrive off the main thread, and views must be touched on
                // it. This runs for every EndCause, so the overlay is always hidden afterwards; only a
                // completed download is reported as done.
                this@TemplateVideoPreviewActivity.runOnUiThread {
                    mProgressBarLayout?.visibility = View.GONE
                    val text = if (cause == EndCause.COMPLETED) "导出完成" else "导出失败"
                    Toast.makeText(this@TemplateVideoPreviewActivity, text, Toast.LENGTH_SHORT).show()
                }
            }

            override fun blockEnd(task: DownloadTask, blockIndex: Int, info: BlockInfo?, blockSpeed: SpeedCalculator) {

            }

            override fun taskStart(task: DownloadTask) {

            }

            override fun connectStart(task: DownloadTask, blockIndex: Int, requestHeaderFields: MutableMap<String, MutableList<String>>) {

            }

            override fun connectEnd(task: DownloadTask, blockIndex: Int, responseCode: Int, responseHeaderFields: MutableMap<String, MutableList<String>>) {

            }

        })
    }

    private fun onClickVideoPlayPause() {
        if (mVideoView.isPlaying) {
            mVideoView.pause()
        } else {
            mVideoView.start()
        }
    }
    private fun onVideoPrepared(mp: MediaPlayer) {
        mp.isLooping = true

        var viewWidth: Int

        if (mp.videoWidth > mp.videoHeight) {
            viewWidth = resources.displayMetrics.widthPixels
        } else {
            viewWidth = resources.displayMetrics.widthPixels - TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 160f, getResources().getDisplayMetrics()).toInt()
        }

        // Adjust the size of the video so it fits on the screen

        val lp = mVideoView.layoutParams as RelativeLayout.LayoutParams
        lp.width = viewWidth
        lp.height = (viewWidth * (mp.videoHeight.toFloat() / mp.videoWidth)).toInt()

        lp.addRule(RelativeLayout.CENTER_HORIZONTAL)
        mVideoView.layoutParams = lp

        onClickVideoPlayPause()
    }

    override fun onResume() {
        super.onResume()
        // This also runs right after onCreate, so on first launch start is called twice; after
        // onPause it resumes playback.
        mVideoView.start()
    }

    override fun onPause() {
        super.onPause()
        mVideoView.pause()
    }

    override fun onDestroy() {
        super.onDestroy()
        // stopPlayback releases the VideoView's player when the activity goes away.
        mVideoView.stopPlayback()
    }

}
