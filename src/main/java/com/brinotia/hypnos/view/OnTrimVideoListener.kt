package com.brinotia.hypnos.view

import android.net.Uri

/**
 * Events of a trim. K4LVideoTrimmer itself only reports onError, when the picked video cannot be
 * played; the other calls belong to a host that trims the file.
 */
interface OnTrimVideoListener {
    fun onTrimStarted()

    fun getResult(uri: Uri?)

    fun cancelAction()

    fun onError(message: String?)
}
