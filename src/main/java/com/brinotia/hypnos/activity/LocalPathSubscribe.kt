/*
 * On subscribe, looks up the upload table for a local file recorded against a server path and
 * emits that local path. It falls back to emitting the server path itself when no record is found.
 */
package com.brinotia.hypnos.activity

import com.brinotia.hypnos.data.AppDatabase
import io.reactivex.ObservableEmitter
import io.reactivex.ObservableOnSubscribe

internal class LocalPathSubscribe(private val path: String,
                                  private val activity: TemplateEditorActivity,
                                  private val elementName: String): ObservableOnSubscribe<String> {
    override fun subscribe(emitter: ObservableEmitter<String>) {
        val upload =
                AppDatabase.getInstance(
                        activity
                )
                        .uploadDao()
                        .getLocalFromServer(path)
        // Both branches emit one value, so a subscriber gets a usable path whether or not a local
        // copy is recorded.
        if (upload != null) {
            emitter.onNext(upload.local)
        } else {
            emitter.onNext(path)
        }
    }
}
