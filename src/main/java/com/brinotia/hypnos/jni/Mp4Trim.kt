/*
 * Wraps a native trimmer: the constructor gets a handle, trim passes it to native code, and
 * release frees it and resets id to zero.
 */
package com.brinotia.hypnos.jni

/**
 * enter point of java class to call c++.
 */
class Mp4Trim {
    private var id = 0L

    constructor() {
        id = Mp4TrimJni.create()
    }

    fun trim(inputPath: String, outputPath: String, start: Int, end: Int): Long {
        return Mp4TrimJni.trim(id, inputPath, outputPath, start, end)
    }

    fun release() {
        synchronized(this) {
            Mp4TrimJni.release(id)
            id = 0
        }
    }
}
