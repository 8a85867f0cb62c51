/*
 * Runs once the local video is prepared. It fits mLocalVideoView inside mLocalResourceLayout at
 * the video's aspect ratio, applies the play speed and seeks to startTime. After the seek it
 * starts playback and polls once a second on the activity's shared handler. The poll pauses and
 * rewinds once the current element's action duration has played. Handler and runnable live on the
 * activity, so a later preparation can cancel the earlier poll.
 */
package com.brinotia.hypnos.activity

import android.media.MediaPlayer
import android.media.PlaybackParams
import android.os.Build
import android.os.Handler

internal class LocalResourcePreparedListener(private val activity: TemplateEditorActivity, private val playSpeed: Double, private val startTime: Int):
        MediaPlayer.OnPreparedListener {
    override fun onPrepared(mp: MediaPlayer?) {
        val videoWidth = mp!!.videoWidth
        val videoHeight = mp.videoHeight
        val videoProportion = videoWidth.toFloat() / videoHeight.toFloat()
        val screenWidth = activity.mLocalResourceLayout.width
        val screenHeight = activity.mLocalResourceLayout.height
        val screenProportion = screenWidth.toFloat() / screenHeight.toFloat()
        val lp = activity.mLocalVideoView.layoutParams
        // Example: a 1920x1080 video (1.78) in a 1000x1000 layout (1.0) is wider, giving 1000x562.
        // A 720x1280 video (0.5625) takes the other branch and gets 562x1000.
        if (videoProportion > screenProportion) {
            lp.width = screenWidth
            lp.height = (screenWidth / videoProportion).toInt()
        } else {
            lp.width = (screenHeight * videoProportion).toInt()
            lp.height = screenHeight
        }
        activity.mLocalVideoView.layoutParams = lp
        // The handler is created lazily on the first preparation and bound to the current thread's
        // Looper.
        if (activity.mLocalHandler == null) {
            activity.mLocalHandler = Handler()
        }
        // PlaybackParams requires API 23, so on older devices the speed stays at the player
        // default. Here it is applied even when the speed is 1.0.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            val params = PlaybackParams()
            params.speed = playSpeed.toFloat()
            mp.playbackParams = params
        }
        // seekTo takes milliseconds, so startTime is a position in ms.
        mp.seekTo(startTime)
        // The duration comes from the element at mIndex, not from a name passed in.
        val duration = activity.getActionDuration(activity.getElementName(activity.mIndex))
        mp.setOnSeekCompleteListener {
            activity.mLocalVideoView.start()
            // The previous poll is removed first so that two runnables never drive the same view.
            activity.mLocalRunnable?.let { runnable ->
                activity.mLocalHandler?.removeCallbacks(
                        runnable
                )
            }
            activity.mLocalRunnable = TemplateEditorActivity.PlayRunnable { run ->
                val currentTime = activity.mLocalVideoView.currentPosition
                // Example: with startTime 2000 and duration 3000, playback stops once the position
                // reaches 5000. The check runs once a second, so it can run up to a second past
                // that point.
                if (currentTime - startTime >= duration) {
                    activity.mLocalVideoView.pause()
                    activity.mLocalVideoView.seekTo(startTime)
                } else {
                    activity.mLocalHandler?.postDelayed(run, 1000)
                }
            }
            activity.mLocalHandler?.post(activity.mLocalRunnable)
        }
        // When the clip ends on its own, it is rewound to startTime.
        mp.setOnCompletionListener {
            activity.mLocalVideoView.seekTo(startTime)
        }

    }
}
