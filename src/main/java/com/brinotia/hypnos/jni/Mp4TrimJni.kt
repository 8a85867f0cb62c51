/*
 * Binds the native mp4trim library, which loads the first time this object is used.
 */
package com.brinotia.hypnos.jni

object Mp4TrimJni {
    init { System.loadLibrary("mp4trim") }

    external fun create(): Long

    external fun trim(id: Long, inputPath: String, outputPath: String, start: Int, end: Int): Long

    external fun release(id: Long)
}
