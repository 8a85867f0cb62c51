package com.brinotia.hypnos

import android.content.Context
import com.alibaba.sdk.android.oss.ClientException
import com.alibaba.sdk.android.oss.OSSClient
import com.alibaba.sdk.android.oss.ServiceException
import com.alibaba.sdk.android.oss.common.auth.OSSPlainTextAKSKCredentialProvider
import com.alibaba.sdk.android.oss.model.PutObjectRequest
import com.brinotia.hypnos.data.AppDatabase
import com.brinotia.hypnos.data.Upload
import java.io.File

/**
 * Uploads the picked images and clips to the object store of the server, in HyponsClient.BUCKET
 * at HyponsClient.SERVER. The endpoint is an address, so the SDK sends path-style requests
 * (PUT <server>/<bucket>/<key>). Uploads are synchronous: callers are already on an I/O thread,
 * and the listener hears of the result on that same thread.
 */
class OssClient(context: Context) {

    private val mContext = context.applicationContext

    /**
     * The endpoint is the server address without its trailing slash. The server checks no
     * signature, so the keys are placeholders.
     */
    private val mOss = OSSClient(
        mContext,
        HyponsClient.SERVER.removeSuffix("/"),
        OSSPlainTextAKSKCredentialProvider("hypnos", "hypnos")
    )

    private var mListener: OnUploadListener? = null

    fun setOnUploadListener(listener: OnUploadListener) {
        this.mListener = listener
    }

    /**
     * Reports type 0 on success.
     */
    fun uploadImage(path: String, index: Int) {
        this.upload(path, index, 0)
    }

    /**
     * Reports type 1 on success.
     */
    fun uploadVideo(path: String, index: Int) {
        this.upload(path, index, 1)
    }

    /**
     * The object is named after the file, so "/a/b/1576.png" becomes "<bucket>/1576.png" and a
     * second upload of a file of that name replaces the first. On success the local path and the
     * object's url are stored as an Upload row, which later lets the editor show the local file
     * for the url and reuse the url for the same clip, and only then is the listener called. A
     * missing file (the SDK reports it as a ClientException), a network error or an error answer
     * all give onUploadFailure.
     */
    private fun upload(path: String, index: Int, type: Int) {
        val file = File(path)
        val key = file.name
        try {
            this.mOss.putObject(PutObjectRequest(HyponsClient.BUCKET, key, path))
        } catch (e: ClientException) {
            this.mListener?.onUploadFailure()
            return
        } catch (e: ServiceException) {
            this.mListener?.onUploadFailure()
            return
        }
        val server = HyponsClient.SERVER + HyponsClient.BUCKET + "/" + key
        AppDatabase.getInstance(this.mContext).uploadDao().insert(Upload(path, server))
        this.mListener?.onUploadSuccess(file.name, server, type, index)
    }

    interface OnUploadListener {
        /**
         * @param fileName the local file's name
         * @param filePath the object's url on the server
         * @param type 0 for an image, 1 for a video
         * @param index the userElements index given to the upload call
         */
        fun onUploadSuccess(fileName: String, filePath: String, type: Int, index: Int)

        fun onUploadFailure()
    }
}
