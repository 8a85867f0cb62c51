/*
 * Loads the designmap text for a "flag,key" url and publishes it to designmapEditorLiveData. It
 * uses the database copy when the stored flag is at least the requested one, and otherwise fetches
 * the text through the repository and caches it under that flag. It also submits video creation
 * requests and converts a designmap's element actions into view-pixel rectangles. Repository
 * subscriptions are held in mCompositeDisposable until onCleared, while database work is not.
 * Failures reach the error callback as the throwable's message, and nothing is reported when that
 * message is null.
 */
package com.brinotia.hypnos.viewmodels

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.RectF

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

import com.brinotia.hypnos.data.AppDatabase
import com.brinotia.hypnos.data.Designmap
import com.brinotia.hypnos.data.DesignmapEditorRepository
import com.brinotia.hypnos.entity.Hypons
import com.brinotia.hypnos.util.Tuple2

import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers

import org.json.JSONObject

class DesignmapEditorModel(private val repository: DesignmapEditorRepository)
    : ViewModel() {

    /**
     * 直接注册的订阅请求，通过mCompositeDisposable统一管理，在ViewModel被销毁时取消
     */
    private val mCompositeDisposable = CompositeDisposable()

    /**
     * Set on the main thread with the designmap text, whether it came from the cache or the
     * network.
     */
    val designmapEditorLiveData = MutableLiveData<String>()
    /**
     * Receives only responses whose code is 0; every other code goes to the error callback
     * instead.
     */
    val createVideoLiveData = MutableLiveData<Hypons>()

    /**
     * 获取设计图
     * 优先从本地数据库获取
     *
     * @param url 设计图url地址
     * @param error 错误回调
     */
    @SuppressLint("CheckResult")
    fun getDesignmap(context: Context, url: String, error: (String)->Unit) {
        // For example, "3,abc" gives flag 3 and key "abc"; any comma parts after the second are
        // ignored.
        val split = url.split(",")
        if(split.size<2) {
            error("设计图没有是否更新标志")
            return
        }

        try {
            // A non-numeric flag throws here and is reported by the catch below.
            val flag = split[0].toInt()
            Observable.create<String> { emitter ->
                val designmap = AppDatabase.getInstance(context).designmapDao().getDesignmap(split[1])
                // A stored flag of 3 serves requests for 3 or lower, but a request for 4 falls
                // through to the network.
                if(designmap!=null && designmap.flag>=flag) {
                    emitter.onNext(designmap.content)
                } else {
                    // An empty string marks a miss, so cached content that is itself empty also
                    // triggers a fetch.
                    emitter.onNext("")
                }
            }.observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe({value ->
                    if(value == "") {
                        // The network fetch runs only on a miss and is tracked so it stops when
                        // the ViewModel is cleared.
                        mCompositeDisposable.add(repository.getDesignmap(split[1])
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribeOn(Schedulers.io())
                            .subscribe({ it ->
                                //缓存到数据库中
                                val designMap = it.string()
                                // The body is read into a string before close, and that same text
                                // is both published and cached.
                                designmapEditorLiveData.value = designMap
                                it.close()
                                // Stored with the requested flag, so later requests for this flag
                                // or a lower one are served from the database.
                                insertDesignMap(context, designMap, flag, split[1])
                            }, { t ->
                                t.message?.let(error)
                            }))
                    } else {
                        designmapEditorLiveData.value = value
                    }
                }, { t ->
                    t.message?.let(error)
                })
        } catch (e: Exception) {
            // This catches only synchronous failures such as a bad flag, because errors inside the
            // streams go to their onError handlers.
            e.message?.let(error)
        }
    }

    /**
     * Deletes any entry for key and then inserts the new one on the io scheduler, ignoring both
     * the result and any error.
     */
    @SuppressLint("CheckResult")
    private fun insertDesignMap(context: Context, designMap: String, flag:Int, key: String) {
        Observable.create<Void> {
            AppDatabase.getInstance(context).designmapDao().deleteDesignmap(key)
            AppDatabase.getInstance(context).designmapDao().insertDesignmap(Designmap(designMap, flag, key))
        }
        .observeOn(AndroidSchedulers.mainThread())
        .subscribeOn(Schedulers.io())
        .subscribe({},{})
    }

    /**
     * 创建视频
     */
    fun createVideo(body: String, error: (String)->Unit) {
        // A nonzero code is passed to error with the response's own message rather than as a
        // throwable.
        mCompositeDisposable.add(repository.createVideo(body).observeOn(AndroidSchedulers.mainThread())
            .subscribeOn(Schedulers.io())
            .subscribe({ it ->
                if (it.code == 0) {
                    createVideoLiveData.value = it
                } else {
                    error(it.message)
                }
            }, { t ->
                t.message?.let(error)
            }))
    }

    /**
     * 获取元素的坐标点
     */
    fun getElementPoints(
        designMap: JSONObject?,
        name: String,
        videoWidth: Int,
        videoHeight: Int,
        viewWidth: Int,
        viewHeight: Int
    ): Tuple2<List<RectF>, List<RectF>> {
        // Parallel lists: each matching action adds its start rectangle to points and its end
        // rectangle to endPoints, or adds to neither.
        val points = ArrayList<RectF>()
        val endPoints = ArrayList<RectF>()

        // A null designMap, or one without "actions", yields two empty lists.
        designMap?.let {
            //读取 actions
            if (!designMap.has("actions")) return Tuple2(points, endPoints)
            val actions = designMap.getJSONArray("actions")

            val len = actions.length()
            loop@ for (i in 0 until len) {
                val action = actions.getJSONObject(i)
                val element = action.getString("element")

                if (name != element) continue

                // A matching action that lacks startPos or endPos, or has fewer than four values,
                // stops the whole scan, so later actions are not read.
                if (!action.has("startPos")) break
                val startPos = action.getString("startPos").split(",")
                if (startPos.size < 4) break

                if (!action.has("endPos")) break
                val endPos = action.getString("endPos").split(",")
                if (endPos.size < 4) break


                //resizeMode ： pointalign，保持 alignPoint，缩放
                if (action.has("resizeMode")) {
                    val resizeMode = action.getString("resizeMode")
                    if ("pointalign" == resizeMode) {
                        var width = 0
                        var height = 0
                        if (action.has("element")) {
                            val e = action.getString("element")
                            //读取图层
                            val layers = designMap.getJSONArray("elements")
                            // Uses the first layer with the same name; a layer that is neither
                            // text nor video keeps width and height at 0.
                            for (j in 0 until layers.length()) {
                                val layer = layers.getJSONObject(j)
                                val n = layer.getString("name")
                                if (e != n) continue
                                //找到图层
                                //取图层的 像素宽高
                                if ("text" == layer.getString("type") && layer.has("textProp")) {
                                    val textProp = layer.getJSONObject("textProp")
                                    // The size is the pixel bounds of the layer's value text at
                                    // fontSize, which defaults to 48.
                                    val fontSize = if (textProp.has("fontSize")) textProp.getInt("fontSize") else 48
                                    val value = layer.getString("value")
                                    val tPaint = Paint()
                                    tPaint.textSize = fontSize.toFloat()
                                    val textRect = Rect()
                                    tPaint.getTextBounds(value, 0, value.length, textRect)
                                    val textWidth = textRect.width()
                                    val textHeight = textRect.height()
                                    tPaint.reset()
                                    width = textWidth
                                    height = textHeight
                                }

                                if ("video" == layer.getString("type")) {
                                    if (layer.has("width")) {
                                        width = layer.getInt("width")
                                    }
                                    if (layer.has("height")) {
                                        height = layer.getInt("height")
                                    }
                                }
                                // Without alignPoint the layer search ends and nothing is added;
                                // an alignPoint with fewer than two parts ends the whole scan.
                                if (action.has("alignPoint")) {
                                    val alignPoint = action.getString("alignPoint").split(",")
                                    //获取 设计图中 该组件的 alignPoint
                                    if (alignPoint.size < 2) break@loop
                                    points.add(getPointAlign(startPos, alignPoint, width, height, videoWidth, videoHeight, viewWidth, viewHeight))
                                    endPoints.add(getPointAlign(endPos, alignPoint, width, height, videoWidth, videoHeight, viewWidth, viewHeight))
                                }
                                break
                            }
                        }
                    } else {
                        // Values are view fractions for left, top, right and bottom. For example,
                        // "0.1,0.2,0.5,0.6" in a 1000x500 view gives RectF(100, 100, 500, 300).
                        points.add(RectF(startPos[0].toFloat()*viewWidth, startPos[1].toFloat() * viewHeight, startPos[2].toFloat()*viewWidth, startPos[3].toFloat() * viewHeight))
                        endPoints.add(RectF(endPos[0].toFloat()*viewWidth, endPos[1].toFloat() * viewHeight, endPos[2].toFloat()*viewWidth, endPos[3].toFloat() * viewHeight))
                    }
                }
            }
        }
        return Tuple2(points, endPoints)
    }

    /**
     * pos gives the anchor as fractions of the frame, and alignPoint gives where that anchor sits
     * inside the element. Example: pos 0.5,0.5, alignPoint 0.5,0.5 and a 200x100 element in a
     * 1000x500 video give ratios 0.2 and 0.2, so the box spans 0.4 to 0.6 on each axis. In a
     * 500x1000 view that is RectF(200, 400, 300, 600).
     */
    private fun getPointAlign(pos: List<String>, alignPoint: List<String>, width: Int, height: Int, videoWidth: Int, videoHeight: Int, viewWidth: Int, viewHeight: Int): RectF {
        val centerX = pos[0].toFloat()
        val centerY = pos[1].toFloat()
        //取出 中心点偏移量
        val offsetCenterX = alignPoint[0].toFloat() // 占比
        val offsetCenterY = alignPoint[1].toFloat() // 占比
        //取出宽高 占据 图像的比例
        val ratioWidth = width.toFloat() / videoWidth.toFloat()
        val ratioHeight = height.toFloat() / videoHeight.toFloat()
        //计算四点坐标

        val l = centerX - ratioWidth * offsetCenterX
        val t = centerY - ratioHeight * offsetCenterY
        val r = centerX + ratioWidth * (1f - offsetCenterX)
        val b = centerY + ratioHeight * (1f - offsetCenterY)

        return RectF(l * viewWidth, t * viewHeight, r * viewWidth, b * viewHeight)
    }

    /**
     * Disposes the tracked repository subscriptions; the database subscriptions are not in this
     * container.
     */
    override fun onCleared() {
        super.onCleared()
        mCompositeDisposable.clear()
    }
}
