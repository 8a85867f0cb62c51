/*
 * Wraps two HyponsClient network calls: downloading a design map from a URL through the OSS API as
 * a raw body, and posting a JSON string to the factory API to create a video. One instance is
 * shared per process, built from the client given to the first getInstance call.
 */
package com.brinotia.hypnos.data

import com.google.gson.GsonBuilder
import com.brinotia.hypnos.HyponsClient
import com.brinotia.hypnos.TemplateTypedAdapter
import com.brinotia.hypnos.entity.EffectObject
import com.brinotia.hypnos.entity.Hypons
import io.reactivex.Observable
import okhttp3.MediaType
import okhttp3.RequestBody
import okhttp3.ResponseBody

class DesignmapEditorRepository private constructor(private val client: HyponsClient) {
    private val mGson = GsonBuilder()
        .setDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'")
        .registerTypeAdapter(EffectObject::class.java, TemplateTypedAdapter())
        .serializeNulls()
        .create()

    fun getDesignmap(url: String):Observable<ResponseBody> {
        return client.ossApi.downloadDesignMap(url)
    }

    fun createVideo(content: String):Observable<Hypons> {
        // The content is sent unchanged, so the caller must pass already-serialized JSON.
        val body = RequestBody.create(MediaType.parse("application/json"), content)
        return client.factoryApi.vfactory2(body)
    }

    companion object {
        @Volatile private var instance: DesignmapEditorRepository? = null

        fun getInstance(client: HyponsClient) =
            instance ?: synchronized(this) {
                instance ?: DesignmapEditorRepository(client).also { instance = it }
            }
    }
}
