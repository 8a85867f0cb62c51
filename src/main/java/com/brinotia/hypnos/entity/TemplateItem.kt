/*
 * Describes one template: its media URLs, size, duration, design map and topic.
 */
package com.brinotia.hypnos.entity

class TemplateItem(
    val id: Int,
    var snapshot: String,
    var video: String,
    val name: String,
    val tip: String,
    val width: Int,
    val height: Int,
    val duration: Long,
    var designmap: String,
    val topic: String
)
