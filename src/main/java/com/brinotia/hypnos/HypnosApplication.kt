package com.brinotia.hypnos

import android.app.Application
import android.content.Context
import com.danikula.videocache.HttpProxyCacheServer

class HypnosApplication : Application() {

    /**
     * Created on first use and kept for the life of the process.
     */
    private var mProxy: HttpProxyCacheServer? = null

    companion object {

        /**
         * The one video cache of the app: getProxyUrl(url) gives the cached copy once the video is
         * downloaded, else the url while it is cached in the background.
         */
        fun getProxy(context: Context): HttpProxyCacheServer {
            val app = context.applicationContext as HypnosApplication
            return app.mProxy ?: HttpProxyCacheServer(app).also { app.mProxy = it }
        }
    }
}
