package com.brinotia.hypnos.entity

/**
 * Plain mutable holder; every field defaults to zero or an empty string until assigned.
 */
class MediaInfo {
    /**
     * The id of the file
     */
    var id = 0

    /**
     * The path of the file's preview
     */
    var thumbPath = ""

    /**
     * The mime type of the file
     */
    var mimeType = ""

    /**
     * Media type of the file
     */
    var type = 0

    /**
     * The path of file
     */
    var filePath = ""

    /**
     * The title of file
     */
    var title = ""

    /**
     * The file size
     */
    var fileSize = 0f

    /**
     * The duration of video or audio file
     */
    var duration = 0
}
