/*
 * Mutable holder for an effect composition: description, media resource, elements and resources.
 */
package com.brinotia.hypnos.entity

class EffectObject {
    var VideoDesc: VideoInfo? = null
    var mediaResource: String? = null
    var elements: List<Effect> = ArrayList()
    var resource: Map<String, String> = LinkedHashMap()

}
