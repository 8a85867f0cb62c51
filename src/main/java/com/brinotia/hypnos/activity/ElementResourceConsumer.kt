/*
 * Takes the local path resolved for a template element and hands it to the activity for playback,
 * unless the element's value starts with "##". In that case the path is ignored.
 */
package com.brinotia.hypnos.activity

import io.reactivex.functions.Consumer

internal class ElementResourceConsumer(private val value: String, private val type: String,
                                       private val startTime: Int,
                                       private val playSpeed: Double,
                                       private val activity: TemplateEditorActivity,
                                       private val elementName: String): Consumer<String> {
    override fun accept(localPath: String) {
        if (!value.startsWith("##")) {
            // An "image" type maps to 0 and any other type maps to 1; startTime and playSpeed pass
            // through unchanged.
            activity.setLocalResource(
                    if ("image" == type) 0 else 1,
                    localPath,
                    startTime,
                    playSpeed
            )
        }
    }
}
