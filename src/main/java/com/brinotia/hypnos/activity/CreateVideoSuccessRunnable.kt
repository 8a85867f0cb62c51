/*
 * Handles a finished video render by turning the template JSON from the activity's intent into a
 * history record and opening the preview screen. The template is parsed, given the response's
 * snapshot and output URL, and stored through the history DAO on an IO thread. The preview intent
 * is built from the activity's own mItem and mVideoURL fields instead of the parsed copy. The
 * preview therefore opens even when the "template" extra is missing.
 */
package com.brinotia.hypnos.activity

import android.content.Intent
import com.brinotia.hypnos.data.AppDatabase
import com.brinotia.hypnos.data.History
import com.brinotia.hypnos.entity.HyponsResponse
import com.brinotia.hypnos.entity.TemplateItem
import io.reactivex.Observable
import io.reactivex.ObservableOnSubscribe
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers

internal class CreateVideoSuccessRunnable(private val activity: TemplateEditorActivity,
                                          private val response: HyponsResponse): Runnable {
    override fun run() {
        // The extra holds a TemplateItem as JSON; when it is null or empty, saving to history is
        // skipped but the preview still opens.
        val json = activity.intent.getStringExtra("template")
        if (!json.isNullOrEmpty()) {
            val item = activity.mGson.fromJson(json, TemplateItem::class.java)
            val snapShot = response.snapshot
            // The template's own snapshot is kept unless the response supplies one.
            if (snapShot != null && item != null) {
                item.snapshot = snapShot
            }

            // The output URL always replaces the video field, even when the response carries null.
            item?.video = response.outputurl
            // Persist the created video to history off the main thread
            Observable
                    .create(
                            ObservableOnSubscribe<Void> { emitter ->
                                AppDatabase.getInstance(
                                        activity
                                )
                                        .historyDao()
                                        .insert(
                                                History(
                                                        activity.mGson.toJson(item),
                                                        activity.mValue?.toString()
                                                                ?: "",
                                                        item.id
                                                )
                                        )
                            }
                    )
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribeOn(Schedulers.io())
                    .subscribe(Consumer { _ -> }, Consumer { _ -> })
        }
        // The extras are read from the activity's state, so whatever the activity holds at this
        // moment is passed to the preview.
        val intent =
                Intent(activity, TemplateVideoPreviewActivity::class.java)
        intent.putExtra("template_id", activity.mItem?.id ?: -1)
        intent.putExtra("template_video", activity.mVideoURL)
        // Width and height default to 1 when mItem is null, so the preview never gets a zero
        // dimension from these defaults.
        intent.putExtra("template_width", activity.mItem?.width ?: 1)
        intent.putExtra("template_height", activity.mItem?.height ?: 1)
        intent.putExtra("template_snap_shot", activity.mItem?.snapshot)
        intent.putExtra("template_name", activity.mItem?.name)
        activity.startActivity(intent)
    }
}
