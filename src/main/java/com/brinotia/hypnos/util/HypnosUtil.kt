/*
 * Groups stateless helpers used across screens: a guided intro overlay on a view, a cache folder
 * under the app's external cache, custom analytics events sent through StatService, and an alert
 * shown when there is no network.
 */
package com.brinotia.hypnos.util

import android.app.Activity
import android.content.Context
import android.text.TextUtils
import android.view.View
import androidx.appcompat.app.AlertDialog
import co.mobiwise.materialintro.animation.MaterialIntroListener
import co.mobiwise.materialintro.shape.Focus
import co.mobiwise.materialintro.shape.FocusGravity
import co.mobiwise.materialintro.view.MaterialIntroView
import com.tencent.stat.StatService
import java.io.File
import java.util.Properties

object HypnosUtil {

    /**
     * Same intro as the overload below, with no listener.
     */
    fun showMaterialIntro(activity: Activity, target: View, text: String, id: String) {
        showMaterialIntro(activity, target, text, id, null)
    }

    fun showMaterialIntro(activity: Activity, target: View, text: String, id: String, l: MaterialIntroListener?) {
        // The overlay appears after a 200 ms delay and centres a minimal focus on target with dot
        // and fade animations. It is tagged with id as its usage id.
        MaterialIntroView.Builder(activity)
                .enableDotAnimation(true)
                .setFocusGravity(FocusGravity.CENTER)
                .setFocusType(Focus.MINIMUM)
                .setDelayMillis(200)
                .enableFadeAnimation(true)
                .setListener(l)
                .setInfoText(text)
                .setTarget(target)
                .setUsageId(id)
                .show()
    }

    /**
     * Creates a directory with its parents. It returns true if the path already exists or mkdirs
     * succeeds, and false for an empty path.
     */
    fun createDirs(path: String): Boolean {
        if (TextUtils.isEmpty(path)) return false
        val file = File(path)
        // A path that already exists counts as success even if it is a plain file; mkdirs runs
        // only when nothing exists at the path.
        if (file.exists() || file.mkdirs()) {
            return true
        }
        return false
    }

    fun getCacheDir(context: Context): String {
        val cacheDir = context.applicationContext.externalCacheDir
        // When shared storage is unavailable there is no external cache, and an empty path is
        // returned instead.
        if (cacheDir == null || !cacheDir.exists()) return ""
        val path = cacheDir.absolutePath + "/hypnos"
        // The path is returned whether or not the folder was made; any exception is only printed.
        try {
            createDirs(path)
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return path
    }

    fun trackCustomEvent(context: Context, name: String, properties: Properties) {
        StatService.trackCustomKVEvent(context, name, properties)
        StatService.commitEvents(context, -1)
    }

    fun checkNetwork(activity: Activity) {
        // Back presses and outside taps cannot dismiss the dialog, and neither button has a
        // listener, so either one only closes it.
        if (!NetworkUtil.checkNetworkConnect(activity)) {
            val alert = AlertDialog.Builder(activity)
            alert.setTitle("网络不可用")
            alert.setMessage("请检查手机的移动网络或者wifi是否连接")
            alert.setNegativeButton("取消", null)
            alert.setPositiveButton("确定", null)
            alert.setCancelable(false)
            alert.show()
        }
    }
}
