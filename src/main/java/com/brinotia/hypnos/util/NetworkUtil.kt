package com.brinotia.hypnos.util

import android.content.Context
import android.net.ConnectivityManager

object NetworkUtil {

    /**
     * True when the active network (mobile or wifi) is connected.
     */
    fun checkNetworkConnect(context: Context): Boolean {
        val manager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val info = manager.activeNetworkInfo
        return info != null && info.isConnected
    }
}
