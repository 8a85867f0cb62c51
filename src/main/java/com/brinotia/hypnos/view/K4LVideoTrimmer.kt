package com.brinotia.hypnos.view

import android.content.Context
import android.media.MediaPlayer
import android.media.PlaybackParams
import android.net.Uri
import android.os.Build
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.SeekBar
import android.widget.TextView
import android.widget.VideoView
import com.bumptech.glide.Glide
import java.util.Locale

/**
 * 视频裁剪控件
 *
 * The picked video plays on the left and the template's own resource, from the element's start
 * time, on the right for reference. The seek bar moves the start of a window of the maximum
 * duration along the picked video, which keeps replaying that window; the radio buttons choose
 * the play speed. Children are built here, so the layout only names this view.
 */
class K4LVideoTrimmer(context: Context, attrs: AttributeSet) : LinearLayout(context, attrs) {

    private val mVideoView = VideoView(context)
    private val mResourceVideoView = VideoView(context)
    private val mResourceImageView = ImageView(context)
    private val mInfoLayout = LinearLayout(context)
    private val mStartTextView = TextView(context)
    private val mDurationTextView = TextView(context)
    private val mSeekBar = SeekBar(context)
    private val mSpeedGroup = RadioGroup(context)
    private val mSpeedIds = IntArray(SPEEDS.size)

    private var mMediaPlayer: MediaPlayer? = null
    private var mOnTrimVideoListener: OnTrimVideoListener? = null
    private var mOnK4LVideoListener: OnK4LVideoListener? = null
    private var mMaxDuration = 0
    private var mStartTime = 0
    private var mStartPosition = 0
    private var mDuration = 0
    private var mVideoWidth = 0
    private var mVideoHeight = 0
    private var mSpeed = 1.0f

    /**
     * Runs every 100ms while playing: once the picked video passes the end of the window it goes
     * back to the window's start.
     */
    private val mLoopRunnable = object : Runnable {
        override fun run() {
            if (mVideoView.isPlaying && getWindowDuration() > 0 && mVideoView.currentPosition >= getEndPosition()) {
                mVideoView.seekTo(mStartPosition)
            }
            postDelayed(this, 100)
        }
    }

    init {
        orientation = VERTICAL

        val videoLayout = LinearLayout(context)
        videoLayout.addView(mVideoView, LayoutParams(0, LayoutParams.MATCH_PARENT, 1f))
        val resourceLayout = FrameLayout(context)
        resourceLayout.addView(mResourceVideoView, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))
        resourceLayout.addView(mResourceImageView, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))
        videoLayout.addView(resourceLayout, LayoutParams(0, LayoutParams.MATCH_PARENT, 1f))
        addView(videoLayout, LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f))

        mInfoLayout.addView(mStartTextView, LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f))
        mInfoLayout.addView(mDurationTextView, LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f))
        mInfoLayout.visibility = View.GONE
        addView(mInfoLayout, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))

        addView(mSeekBar, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))

        // mSpeedIds holds each button's id at its speed's index in SPEEDS.
        mSpeedGroup.orientation = HORIZONTAL
        for (index in SPEEDS.indices) {
            val button = RadioButton(context)
            button.id = View.generateViewId()
            mSpeedIds[index] = button.id
            button.text = "${SPEEDS[index]}x"
            mSpeedGroup.addView(button)
        }
        addView(mSpeedGroup, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT))

        mResourceVideoView.visibility = View.GONE
        mResourceImageView.visibility = View.GONE
        mResourceImageView.scaleType = ImageView.ScaleType.FIT_CENTER

        mSeekBar.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
                mStartPosition = progress
                mVideoView.seekTo(progress)
                updateInformation()
            }

            override fun onStartTrackingTouch(seekBar: SeekBar?) {
            }

            override fun onStopTrackingTouch(seekBar: SeekBar?) {
            }
        })
        mSpeedGroup.setOnCheckedChangeListener { _, checkedId ->
            val index = mSpeedIds.indexOf(checkedId)
            if (index >= 0) {
                mSpeed = SPEEDS[index]
                applySpeed()
            }
        }

        // The size is only known once prepared; the seek bar then spans every start that leaves a
        // whole window, e.g. 0..7000 for a 10s video and a 3s window.
        mVideoView.setOnPreparedListener { mp ->
            mMediaPlayer = mp
            mVideoWidth = mp.videoWidth
            mVideoHeight = mp.videoHeight
            mDuration = mVideoView.duration
            mSeekBar.max = Math.max(0, mDuration - getWindowDuration())
            mVideoView.seekTo(mStartPosition)
            applySpeed()
            mVideoView.start()
            removeCallbacks(mLoopRunnable)
            post(mLoopRunnable)
            updateInformation()
            mOnK4LVideoListener?.onVideoPrepared()
        }
        // Returning true keeps VideoView's own error dialog away; the host decides what to show.
        mVideoView.setOnErrorListener { _, _, _ ->
            mOnTrimVideoListener?.onError("视频无法播放")
            true
        }
        mResourceVideoView.setOnPreparedListener { mp ->
            mp.isLooping = true
            mResourceVideoView.seekTo(mStartTime)
            mResourceVideoView.start()
        }
        mResourceVideoView.setOnErrorListener { _, _, _ -> true }
    }

    /**
     * 设置模板原资源: type "video" plays the url, "image" shows it; anything else shows nothing.
     */
    fun setResource(resource: String?, resourceType: String?) {
        if (resource == null || resource.isEmpty()) {
            return
        }
        if (resourceType == "video") {
            mResourceVideoView.visibility = View.VISIBLE
            mResourceVideoView.setVideoURI(Uri.parse(resource))
        } else if (resourceType == "image") {
            mResourceImageView.visibility = View.VISIBLE
            Glide.with(context).load(resource).into(mResourceImageView)
        }
    }

    /**
     * Length of the window in ms; 0, or more than the video, takes the whole video.
     */
    fun setMaxDuration(duration: Int) {
        mMaxDuration = duration
        updateInformation()
    }

    /**
     * Where the template's resource video starts, in ms.
     */
    fun setStartTime(startTime: Int) {
        mStartTime = startTime
    }

    fun setOnTrimVideoListener(listener: OnTrimVideoListener) {
        mOnTrimVideoListener = listener
    }

    fun setOnK4LVideoListener(listener: OnK4LVideoListener) {
        mOnK4LVideoListener = listener
    }

    fun setVideoURI(uri: Uri) {
        mVideoView.setVideoURI(uri)
    }

    /**
     * Shows or hides the start and length of the window.
     */
    fun setVideoInformationVisibility(visible: Boolean) {
        mInfoLayout.visibility = if (visible) View.VISIBLE else View.GONE
    }

    /**
     * Starts at the given speed; a speed that is not one of the buttons is kept with none checked.
     */
    fun setSpeed(speed: Double) {
        mSpeed = speed.toFloat()
        val index = SPEEDS.indexOfFirst { it == mSpeed }
        if (index >= 0) {
            mSpeedGroup.check(mSpeedIds[index])
        } else {
            mSpeedGroup.clearCheck()
        }
        applySpeed()
    }

    fun getVideoWidth(): Int {
        return mVideoWidth
    }

    fun getVideoHeight(): Int {
        return mVideoHeight
    }

    fun getSpeed(): Float {
        return mSpeed
    }

    /**
     * Start of the window in the picked video, in ms.
     */
    fun getStartPosition(): Int {
        return mStartPosition
    }

    /**
     * End of the window in the picked video, in ms: its start plus the length shown as 时长.
     */
    fun getEndPosition(): Int {
        return mStartPosition + getWindowDuration()
    }

    override fun onDetachedFromWindow() {
        removeCallbacks(mLoopRunnable)
        super.onDetachedFromWindow()
    }

    /**
     * Stops both videos and the window loop; the players are released.
     */
    fun stop() {
        removeCallbacks(mLoopRunnable)
        mMediaPlayer = null
        mVideoView.stopPlayback()
        mResourceVideoView.stopPlayback()
    }

    private fun getWindowDuration(): Int {
        return if (mMaxDuration > 0 && (mDuration == 0 || mMaxDuration < mDuration)) mMaxDuration else mDuration
    }

    /**
     * Playback speed needs API 23; older devices play at normal speed but still report the choice.
     */
    private fun applySpeed() {
        if (mMediaPlayer != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            mMediaPlayer!!.playbackParams = PlaybackParams().setSpeed(mSpeed)
        }
    }

    private fun updateInformation() {
        mStartTextView.text = String.format(Locale.US, "开始 %.1f秒", mStartPosition / 1000f)
        mDurationTextView.text = String.format(Locale.US, "时长 %.1f秒", getWindowDuration() / 1000f)
    }

    companion object {
        private val SPEEDS = floatArrayOf(0.5f, 1.0f, 2.0f)
    }
}
