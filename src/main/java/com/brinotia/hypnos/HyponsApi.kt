package com.brinotia.hypnos

import com.brinotia.hypnos.entity.Hypons
import com.brinotia.hypnos.entity.Template
import io.reactivex.Observable
import okhttp3.RequestBody
import okhttp3.ResponseBody
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Url

/**
 * 服务器接口：模板列表、设计图文件、视频生成。
 */
interface HyponsApi {

    /**
     * The template list; dms holds every template with its topic "sort,name".
     */
    @GET("template")
    fun template(): Observable<Template>

    /**
     * Downloads a design map file by its full url, the second half of TemplateItem.designmap.
     */
    @GET
    fun downloadDesignMap(@Url url: String): Observable<ResponseBody>

    /**
     * Sends the edited design map as the JSON body; the server renders the video and answers with
     * its output url.
     */
    @POST("vfactory2")
    fun vfactory2(@Body body: RequestBody): Observable<Hypons>
}
