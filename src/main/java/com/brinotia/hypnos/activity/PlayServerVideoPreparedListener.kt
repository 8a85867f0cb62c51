/*
 * Runs once a server video is prepared. It sizes mVideoView inside mServerReourceLayout at the
 * video's aspect ratio, sets the speed and seeks to startTime, and after the seek starts playback
 * with a timer on the activity's server handler. Unlike the local listener, the element name is
 * passed in and a speed of 1.0 is left untouched. The timer also counts fixed ticks and rewinds
 * instead of pausing.
 */
package com.brinotia.hypnos.activity

import android.media.MediaPlayer
import android.media.PlaybackParams
import android.os.Build

internal class PlayServerVideoPreparedListener(private val activity: TemplateEditorActivity, private val playSpeed: Double, private val startTime: Int,
                                               private val elementName: String): MediaPlayer.OnPreparedListener {
    override fun onPrepared(mp: MediaPlayer?) {
        val videoWidth = mp!!.videoWidth
        val videoHeight = mp.videoHeight
        val videoProportion = videoWidth.toFloat() / videoHeight.toFloat()
        val screenWidth = activity.mServerReourceLayout.width
        val screenHeight = activity.mServerReourceLayout.height
        val screenProportion = screenWidth.toFloat() / screenHeight.toFloat()
        val lp = activity.mVideoView.layoutParams
        // The video is letterboxed when wider than the layout and pillarboxed otherwise, so it
        // always fits inside the layout.
        if (videoProportion > screenProportion) {
            lp.width = screenWidth
            lp.height = (screenWidth / videoProportion).toInt()
        } else {
            lp.width = (screenHeight * videoProportion).toInt()
            lp.height = screenHeight
        }
        activity.mVideoView.layoutParams = lp
        // PlaybackParams needs API 23, and the default speed is left as it is.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && playSpeed != 1.0) {
            val params = PlaybackParams()
            params.speed = playSpeed.toFloat()
            mp.playbackParams = params
        }
        mp.seekTo(startTime)
        // The duration is looked up by the element name given to this listener.
        val duration = activity.getActionDuration(elementName)
        mp.setOnSeekCompleteListener {
            activity.mVideoView.start()
            activity.mServerRunnable?.let { runnable ->
                activity.mServerHandler?.removeCallbacks(
                        runnable
                )
            }
            // Count elapsed time in 40 ms steps and loop back once the action duration is reached
            var currentTime = 0
            // The counter is captured fresh on each seek completion and advances 40 ms per tick
            // regardless of play speed. Example: a duration of 1000 is reached after 25 ticks.
            activity.mServerRunnable = TemplateEditorActivity.PlayRunnable { runner ->
                currentTime += 40
                if (currentTime >= duration) {
                    activity.mVideoView.seekTo(startTime)
                } else {
                    activity.mServerHandler?.postDelayed(runner, 40)
                }
            }
            activity.mServerHandler?.post(activity.mServerRunnable)
        }

        // Natural completion also returns the video to startTime.
        mp.setOnCompletionListener {
            activity.mVideoView.seekTo(startTime)
        }
    }
}
