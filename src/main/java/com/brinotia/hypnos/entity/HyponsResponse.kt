/*
 * Data holder for an output video's file size, URL and optional snapshot.
 */
package com.brinotia.hypnos.entity

data class HyponsResponse(
    var out_video_filesize: Long,
    var outputurl: String,
    var snapshot: String?
)
