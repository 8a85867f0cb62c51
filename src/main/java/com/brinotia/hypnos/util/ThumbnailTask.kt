/*
 * Scans the shared media store for videos and images and emits each result as one list through an
 * RxJava Observable. Both loaders are cold: nothing is queried until subscription, and each
 * subscription queries again on the IO scheduler, so results arrive on an IO thread unless the
 * caller observes them elsewhere. Videos are filtered by file presence and duration, and each one
 * gets its thumbnail path from a second per-row query. Images use their own file path as the
 * thumbnail.
 */
package com.brinotia.hypnos.util

import android.content.Context
import android.database.Cursor
import android.provider.MediaStore

import com.brinotia.hypnos.entity.MediaInfo

import io.reactivex.Observable
import io.reactivex.schedulers.Schedulers

import java.io.File

object ThumbnailTask {

    /**
     * These values are stored in MediaInfo.type; in this file only the video loader sets a type.
     */
    const val MEDIA_TYPE_VIDEO = 100
    const val MEDIA_TYPE_IMAGE = 101
    const val MEDIA_TYPE_MUSIC = 102


    private val mThumbColumns = arrayOf(MediaStore.Video.Thumbnails.DATA, MediaStore.Video.Thumbnails.VIDEO_ID)
    /**
     * The loader reads this array by position: index 0 is the path, 1 the duration, 2 the id, 3
     * the title and 4 the MIME type. Reordering it changes which column each MediaInfo field
     * receives.
     */
    private val mMediaColumns = arrayOf(MediaStore.Video.Media.DATA, MediaStore.Video.Media.DURATION, MediaStore.Video.Media._ID, MediaStore.Video.Media.TITLE, MediaStore.Video.Media.MIME_TYPE)

    fun loadVideo(context: Context): Observable<List<MediaInfo>> {
        return Observable.create<List<MediaInfo>> {
            // 获取contentResolver
            val contentResolver = context.contentResolver
            // 获取所有视频
            val videoCursor: Cursor = contentResolver.query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, mMediaColumns, null, null, null)
            // An exception on a row ends in onError, which disposes the emitter and so closes the
            // cursor.
            it.setCancellable { videoCursor.close() }
            val totalCount = videoCursor.count
            val cacheList = java.util.ArrayList<MediaInfo>()
            val column_index_data = videoCursor.getColumnIndexOrThrow(mMediaColumns[0])
            val column_index_duration = videoCursor.getColumnIndexOrThrow(mMediaColumns[1])
            val column_index_id = videoCursor.getColumnIndexOrThrow(mMediaColumns[2])
            val column_index_title = videoCursor.getColumnIndexOrThrow(mMediaColumns[3])
            val column_index_mime = videoCursor.getColumnIndexOrThrow(mMediaColumns[4])

            for (index in 0 until totalCount) {
                while (videoCursor.moveToNext()) {
                    val path = videoCursor.getString(column_index_data)
                    val duration = videoCursor.getInt(column_index_duration)

                    val file = File(path)
                    // 跳过不存在的文件和时长不足 500 毫秒的视频
                    if (file.exists() && duration >= 500) {
                        // The byte count is divided by 1024 as a Long first and then by 1024f, so
                        // the remainder below one kilobyte is dropped; for example, 3,670,016
                        // bytes gives 3584 and then 3.5.
                        val sizeMb = file.length() / 1024 / 1024f
                        val mediaInfo = MediaInfo()
                        mediaInfo.type = MEDIA_TYPE_VIDEO
                        mediaInfo.filePath = path
                        mediaInfo.duration = duration
                        mediaInfo.id = videoCursor.getInt(column_index_id)
                        mediaInfo.title = videoCursor.getString(column_index_title)
                        mediaInfo.mimeType = videoCursor.getString(column_index_mime)
                        mediaInfo.fileSize = sizeMb


                        // Runs one extra query for each kept video, matching the thumbnail table's
                        // VIDEO_ID against this row's _ID, which is passed as a string argument.
                        val thumbCursor = contentResolver.query(MediaStore.Video.Thumbnails.EXTERNAL_CONTENT_URI,
                                mThumbColumns, MediaStore.Video.Thumbnails.VIDEO_ID + "=?",
                                arrayOf(mediaInfo.id.toString()), null)

                        // When the store holds no thumbnail for the video, thumbPath keeps
                        // whatever default MediaInfo gives it.
                        if (thumbCursor!!.moveToFirst()) {
                            mediaInfo.thumbPath = thumbCursor.getString(thumbCursor.getColumnIndexOrThrow(mThumbColumns[0]))
                        }
                        thumbCursor.close()

                        cacheList.add(mediaInfo)
                    }
                }
            }

            // 销毁资源
            videoCursor.close()

            it.onNext(cacheList)
        }.subscribeOn(Schedulers.io())

    }

    fun loadPicture(context: Context): Observable<List<MediaInfo>> {
        return Observable.create<List<MediaInfo>> {
            // 获取contentResolver
            val contentResolver = context.contentResolver

            val list = java.util.ArrayList<MediaInfo>()

            // A null projection returns every column. Sorting by date_modified desc puts the most
            // recently modified images first, and the emitted list keeps that order.
            val imageCursor = contentResolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null, null, null, "date_modified desc")
            while (imageCursor.moveToNext()) {
                val mediaInfo = MediaInfo()
                mediaInfo.filePath = imageCursor.getString(imageCursor.getColumnIndex("_data"))
                // The image file serves as its own thumbnail, so thumbPath is set to the same
                // value as filePath.
                mediaInfo.thumbPath = imageCursor.getString(imageCursor.getColumnIndex("_data"))
                if (java.io.File(mediaInfo.filePath).exists()) {
                    list.add(mediaInfo)
                }
            }
            imageCursor.close()
            it.onNext(list)
        }.subscribeOn(Schedulers.io())
    }
}
