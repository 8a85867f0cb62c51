/*
 * A topic with its sort value and an optional list of template items, null until set.
 */
package com.brinotia.hypnos.entity

class DesignmapTopic(val topic: String, val sort: String, var items: MutableList<TemplateItem>? = null) : Response() {}
