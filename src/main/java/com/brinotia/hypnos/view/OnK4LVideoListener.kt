package com.brinotia.hypnos.view

/**
 * Told by K4LVideoTrimmer once the picked video is prepared, so its width and height are known.
 */
interface OnK4LVideoListener {
    fun onVideoPrepared()
}
