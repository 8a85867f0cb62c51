package com.brinotia.hypnos

import com.google.gson.GsonBuilder
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory
import java.util.concurrent.TimeUnit

/**
 * Retrofit client of the server. The template list, the design map files and the video factory
 * are served from SERVER, so api, ossApi and factoryApi share one retrofit instance.
 */
class HyponsClient {

    private val mGson = GsonBuilder()
        .setDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'")
        .create()

    // Rendering a video takes a while, so the read timeout is longer than OkHttp's default.
    private val mOkHttpClient = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(60, TimeUnit.SECONDS)
        .build()

    private val mRetrofit = Retrofit.Builder()
        .baseUrl(SERVER)
        .client(mOkHttpClient)
        .addConverterFactory(GsonConverterFactory.create(mGson))
        .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
        .build()

    val api: HyponsApi = mRetrofit.create(HyponsApi::class.java)
    // 设计图下载
    val ossApi: HyponsApi = api
    // 视频生成
    val factoryApi: HyponsApi = api

    companion object {
        /**
         * The server's address, read here only: the system property "hypnos.server", else the
         * stand-in server on this machine. It ends with "/".
         */
        val SERVER: String = System.getProperty("hypnos.server") ?: "http://127.0.0.1:8080/"

        /**
         * The object storage bucket that uploads go to, path-style under SERVER.
         */
        const val BUCKET = "hypnos"
    }
}
