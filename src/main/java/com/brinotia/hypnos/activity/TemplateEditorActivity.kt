/*
 * Drives the template editing screen. The template JSON from the launching intent sets the preview
 * size and duration, and the designmap JSON that the view model delivers becomes mValue, the one
 * mutable document every edit is written into. initResource builds one row per userElements entry.
 * Tapping a row's range bar previews the template video and the user's resource for that element;
 * tapping its media thumb opens MediaSelectActivity; tapping its text thumb opens an edit popup. A
 * picked file is previewed, then uploaded through OssClient, whose callbacks write the element's
 * value, type, filter, start position and transition into mValue. Export sends mValue to the view
 * model at once, or after the last pending upload succeeds, while a timer counts a percentage on
 * the button.
 */
package com.brinotia.hypnos.activity

import android.annotation.SuppressLint
import android.app.ProgressDialog
import android.content.Context
import android.content.Intent
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.os.Handler
import android.util.TypedValue
import android.view.Gravity
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.PopupWindow
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import android.widget.VideoView

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders

import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.request.target.SimpleTarget
import com.bumptech.glide.request.transition.Transition
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.brinotia.hypnos.HypnosApplication
import com.brinotia.hypnos.OssClient
import com.brinotia.hypnos.R
import com.brinotia.hypnos.TemplateTypedAdapter
import com.brinotia.hypnos.data.AppDatabase
import com.brinotia.hypnos.data.InjectorUtils
import com.brinotia.hypnos.entity.EffectObject
import com.brinotia.hypnos.entity.Hypons
import com.brinotia.hypnos.entity.TemplateItem
import com.brinotia.hypnos.util.HypnosUtil
import com.brinotia.hypnos.view.RangeSeekBar
import com.brinotia.hypnos.view.TemplateImageView
import com.brinotia.hypnos.view.TimeScaleView
import com.brinotia.hypnos.viewmodels.DesignmapEditorModel

import io.reactivex.Observable
import io.reactivex.ObservableOnSubscribe
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

import java.io.File
import java.util.Properties

import org.json.JSONArray
import org.json.JSONObject

/**
 * Implements OssClient.OnUploadListener, so onUploadSuccess and onUploadFailure are the points
 * where upload results come back. Both wrap their work in runOnUiThread, so they may be called
 * from any thread, including the io-scheduler block in onActivityResult that reuses a stored
 * upload.
 */
class TemplateEditorActivity : AppCompatActivity(), OssClient.OnUploadListener {

    private var mProgressBar: ProgressBar? = null
    /**
     * Receives the selected element's start and end boxes in onProgressBarClick, already scaled
     * from template pixels to the preview's own size.
     */
    private var mTemplatePreview: TemplateImageView? = null
    /**
     * Plays the template's own video (mItem.video) for the selected element, starting from that
     * element's earliest action start time.
     */
    internal lateinit var mVideoView: VideoView
    private var mImageView: ImageView? = null
    /**
     * Sized in onCreate to the template's aspect ratio. Its gravity is CENTER while only the
     * template video shows, and RIGHT|CENTER_VERTICAL once setLocalResource opens the local panel
     * beside it.
     */
    internal lateinit var mServerReourceLayout: LinearLayout
    /**
     * Shows the user's picked image or video next to the template video. It shares one
     * LayoutParams object with mServerReourceLayout, so both always have the same size.
     */
    internal lateinit var mLocalResourceLayout: LinearLayout
    internal lateinit var mLocalVideoView: VideoView
    private lateinit var mLocalImageView: ImageView
    private var mPopupWindow: PopupWindow? = null
    /**
     * Non-cancelable dialog shown when a media pick returns. It is dismissed only by
     * onUploadSuccess or onUploadFailure, so every shown dialog relies on one of those callbacks
     * arriving.
     */
    private var mProgressDialog: ProgressDialog? = null
    private var mOssClient: OssClient? = null
    private lateinit var mExportButton: Button
    /**
     * Percentage shown on the export button while an export runs. mProgressRunnable raises it by
     * one per tick up to 99, and resetCreateVideoStatus sets it back to 0.
     */
    private var mProgress: Int = 0
    /**
     * True from the export click until resetCreateVideoStatus. While it is set, the upload success
     * that empties mImageUploadIndexs calls createVideo, and an upload failure abandons the
     * export.
     */
    private var mRequestCreateVideo: Boolean = false
    internal lateinit var mResourceLayout: LinearLayout
    private lateinit var mResourceTipView: TextView
    /**
     * Userelements indexes waiting for an upload result. Each thumb click appends one, a pick that
     * comes back without a result drops it again, and onUploadSuccess and onUploadFailure each
     * remove the head, so results are paired with picks strictly in click order.
     */
    private val mImageUploadIndexs = mutableListOf<Int>()
    /**
     * Start position string returned by the picker, keyed by userElements index. onUploadSuccess
     * looks it up with the queued index and writes it into that element's polygonConfig.
     */
    private val mVideoStartPos = mutableMapOf<Int, String>()
    /**
     * Filter returned by the picker, keyed by userElements index. onUploadSuccess passes it to
     * updateFilter; a null lookup leaves the element's filter unchanged.
     */
    private val mFilterLut = mutableMapOf<Int, String>()
    /**
     * Playback speed returned by the picker for a video pick, keyed by userElements index and
     * overwritten by each new pick for that row.
     */
    private val mSpeedMap = mutableMapOf<Int, Float>()
    /**
     * Transitions returned by the picker, in arrival order and not keyed by row. updateTransitions
     * takes the head on each upload success, so a pick without a transition shifts the pairing to
     * the next upload.
     */
    private val mTransitions = mutableListOf<String>()
    /**
     * Row views waiting for a media pick. onActivityResult removes the head, so the oldest queued
     * row gets the new thumbnail, or drops the last one when the pick comes back without a result.
     */
    private val mImageViews = mutableListOf<View>()
    /**
     * The row view waiting for a text edit. Only one popup is open at a time, so opening one drops a
     * row left by a popup closed without confirm; the popup's confirm button removes the head.
     */
    private val mTextViews = mutableListOf<View>()
    /**
     * userElements index of the row whose thumb or text was tapped last, or -1 before any tap.
     * onActivityResult, the upload calls and onTextConfirmClick all read it, so it must still name
     * the tapped row when the picker or popup returns.
     */
    internal var mIndex = -1
    /**
     * Built in onCreate with a fixed date pattern and TemplateTypedAdapter for EffectObject, and
     * used to turn the template extra into a TemplateItem.
     */
    internal lateinit var mGson:Gson
    /**
     * Parsed template. It supplies the preview aspect (width, height), the time scale length
     * (duration), the server video path, the designmap key passed to the view model, and the id
     * reported on export.
     */
    internal var mItem: TemplateItem?=null
    /**
     * The designmap being edited. Every update method changes its nested objects and arrays in
     * place and re-puts them, and createVideo serializes all of it. It stays null until the view
     * model's first emission, and most methods do nothing while it is null.
     */
    internal var mValue: JSONObject? = null

    /**
     * Created when the activity is constructed on the main thread, so mProgressRunnable ticks run
     * on the main looper and may touch mExportButton.
     */
    private var mHandler: Handler = Handler()

    /**
     * Output URL of the last finished export. A confirmed text edit clears it, since the edited
     * designmap no longer matches that output.
     */
    internal var mVideoURL = ""

    private lateinit var mViewModel: DesignmapEditorModel

    /**
     * Raw TemplateItem JSON read from the "template" intent extra.
     */
    private lateinit var mTemplate:String
    /**
     * Created on first use by playServerVideo and kept afterwards. onPause removes mServerRunnable
     * from it.
     */
    internal var mServerHandler:Handler?=null
    internal var mServerRunnable:Runnable?=null

    internal var mLocalRunnable:Runnable?=null
    /**
     * onPause removes mLocalRunnable from this handler when both are set.
     */
    internal var mLocalHandler:Handler?=null

    /**
     * Setup order: uploader and dialog, toolbar, Gson, views, then the template. The LiveData
     * observers are registered before getDesignmap is requested, so the designmap result reaches
     * initResource and an export result reaches createVideoSuccess.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_template_editor)

        this.mOssClient = OssClient(this)
        this.mOssClient?.setOnUploadListener(this)
        // Created once and reused for every upload; setCancelable(false) keeps it on screen until
        // an upload callback dismisses it.
        this.mProgressDialog = ProgressDialog(this)
        this.mProgressDialog?.setCancelable(false)
        this.mProgressDialog?.setMessage("上传中...")
        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        mGson = GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'")
            .registerTypeAdapter(EffectObject::class.java, TemplateTypedAdapter())
            .serializeNulls()
            .create()

        mProgressBar = findViewById(R.id.progress_bar)
        mTemplatePreview = findViewById(R.id.preview)
        mVideoView = findViewById(R.id.server_resource_video_view)
        mImageView = findViewById(R.id.server_image_view)
        mServerReourceLayout = findViewById(R.id.server_resource_layout)
        mLocalResourceLayout = findViewById(R.id.local_resource_layout)
        mLocalVideoView = findViewById(R.id.local_resource_video_view)
        mLocalImageView = findViewById(R.id.local_image_view)
        mResourceTipView = findViewById(R.id.resource_tip)

        mTemplate = intent.getStringExtra("template")
        // Parses with the configured mGson, so any EffectObject fields go through
        // TemplateTypedAdapter.
        val item = this.mGson.fromJson(mTemplate, TemplateItem::class.java)
        this.mItem = item

        // The factory from InjectorUtils supplies the view model's dependencies;
        // ViewModelProviders then keeps one DesignmapEditorModel per activity across configuration
        // changes.
        val factory = InjectorUtils.provideDesignmapEditor(this)
        this.mViewModel =
            ViewModelProviders.of(this, factory).get(DesignmapEditorModel::class.java)
        // Every designmap emission calls initResource, which builds the rows and selects the first
        // one.
        this.mViewModel.designmapEditorLiveData.observe(this, Observer<String> { value ->
            this.initResource(value)
        })

        this.mViewModel.createVideoLiveData.observe(this, Observer<Hypons> { hypons ->
            this.createVideoSuccess(hypons)
        })

        // Loads the designmap named by the template. The lambda receives an error message and
        // shows it as a long toast; success arrives through designmapEditorLiveData.
        this.mViewModel.getDesignmap(this, item.designmap) { message ->
            Toast.makeText(this, message, Toast.LENGTH_LONG).show()
        }

        val timescaleview = findViewById<TimeScaleView>(R.id.time_scale_view)
        // One tick per 100 units of template duration: a duration of 15000 gives setMax(150).
        timescaleview.setMax(item.duration.toInt() / 100)

        val layoutParams =
            mServerReourceLayout.getLayoutParams() as LinearLayout.LayoutParams

        // Wide templates leave 100dp of screen width unused and others 230dp, so tall previews
        // stay narrower. With a 1080px screen at density 3, a 1920x1080 template gets 1080-300 =
        // 780px.
        val viewWidth: Int
        if (item.width > item.height) {
            viewWidth = this.resources.displayMetrics.widthPixels - TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 100f, resources.displayMetrics).toInt()
        } else {
            viewWidth = this.resources.displayMetrics.widthPixels - TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 230f, resources.displayMetrics).toInt()
        }
        // Height follows the template's aspect: 780px wide times 1080/1920 = 0.5625 gives 438px
        // high. A 1080x1920 template on the same screen gets 1080-690 = 390px wide and 390 * 1.777
        // = 693px high.
        val ratio = (item.height.toFloat()) / (item.width.toFloat())
        layoutParams.width = viewWidth
        layoutParams.height = (viewWidth * ratio).toInt()
        layoutParams.gravity = Gravity.CENTER_HORIZONTAL
        this.mServerReourceLayout.setLayoutParams(layoutParams)
        // The same params object is applied to both layouts, so the server and local panels always
        // match in size.
        this.mLocalResourceLayout.setLayoutParams(layoutParams)

        this.mExportButton = findViewById(R.id.export)
        // Each tap calls HypnosUtil.checkNetwork and then onExportClick with the template id.
        this.mExportButton.setOnClickListener {
            HypnosUtil.checkNetwork(this)
            this.onExportClick(item.id)
        }

    }

    /**
     * Builds the editor rows from the designmap JSON. getJSONObject and getJSONArray throw
     * JSONException when a key is missing, so outputDesc with an int duration and the userElements
     * array must both be present.
     */
    private fun initResource(value: String) {
        mValue = JSONObject(value)
        this.mResourceLayout = findViewById(R.id.resource_layout)

        var duration = 0
        mValue?.let { json ->
            val outputDesc = json.getJSONObject("outputDesc")
            if (outputDesc != null) {
                // outputDesc.duration becomes the upper bound of every row's range bar.
                duration = outputDesc.getInt("duration")
            }

            val elements = json.getJSONArray("userElements")
            val size = elements.length()
            for (index in 0 until size) {
                val element = elements.getJSONObject(index)
                // Rows are added in userElements order, so a row's child position in
                // mResourceLayout equals its element's index. onUploadFailure relies on this when
                // it looks rows up by index.
                this.addUserView(json, duration, element, index)
            }
        }

        // Selects the first row so the preview opens on the first element; with no userElements
        // nothing is selected and the preview stays empty.
        if (this.mResourceLayout.getChildCount() > 0) {
            val row = this.mResourceLayout.getChildAt(0)
            val progressBar = row.findViewById<RangeSeekBar>(R.id.resource_progress_bar)
            this.mServerReourceLayout.gravity = Gravity.CENTER
            this.onProgressBarClick(progressBar)
        }
    }

    /**
     * Inflates one row for a userElements entry. It sets up the type badge and thumb, tags the
     * range bar and text thumb with the element name, marks the element's action time spans on the
     * bar, and wires the three click listeners that set mIndex or change the selection.
     */
    private fun addUserView(json:JSONObject, duration: Int, element: JSONObject, index: Int) {
        val inflater = LayoutInflater.from(this)
        val view = inflater.inflate(R.layout.item_template_editor_resource, null)
        val thumb = view.findViewById<ImageView>(R.id.resource_thumb)
        val progressBar = view.findViewById<RangeSeekBar>(R.id.resource_progress_bar)
        val resourceText = view.findViewById<TextView>(R.id.resource_text)
        val thumbText = view.findViewById<TextView>(R.id.text_thumb)

        // Range 0..duration puts every row on the same time axis as outputDesc.
        progressBar.setRangeValues(0, duration)
        val type = element.getString("type")

        if ("text" == type) {
            // Only "text", "video" and "image" get a badge and thumb; other types keep the row
            // layout's defaults.
            this.addTextResource(resourceText, thumb, thumbText, element)
        } else if ("video" == type || "image" == type) {
            this.addMediaResource(json, resourceText, element, thumb, thumbText)
        }

        val elementName = element.getString("name")
        // The tag is how onProgressBarClick learns which element a bar belongs to; it casts the
        // tag to String.
        progressBar.tag = elementName
        thumbText.tag = elementName

        progressBar.resetValues()
        val startTimes = arrayListOf<Int>()
        val endTimes = arrayListOf<Int>()
        // Collects the time spans of every action naming this element. mValue is already set here,
        // so a missing actions key throws, and each action must have an element string.
        mValue?.getJSONArray("actions")?.let { actions ->
            val size = actions.length()
            for (idx in 0 until size) {
                val action = actions.getJSONObject(idx)
                if (elementName == action.getString("element")) {
                    if (action.has("startTime")) {
                        startTimes.add(action.getInt("startTime"))
                    }

                    if (action.has("endTime")) {
                        endTimes.add(action.getInt("endTime"))

                    }
                }
            }
        }

        // Start and end lists are passed in the actions' order. Two actions 0–3000 and 5000–8000
        // give [0, 5000] and [3000, 8000], which pair up by position only when every action has
        // both times.
        progressBar.setSelectedValue(startTimes, endTimes)
        // mIndex is set before the popup opens because onTextConfirmClick writes into userElements
        // at mIndex.
        thumbText.setOnClickListener {
            this.mIndex = index
            this.onTextClick(elementName)
            this.mTextViews.clear()
            this.mTextViews.add(view)
        }
        // The row index is queued before the picker starts and the row view right after.
        // startActivityForResult returns immediately, so both are queued before any result
        // arrives.
        thumb.setOnClickListener {
            this.mIndex = index
            this.mImageUploadIndexs.add(index)
            this.onImageClick(elementName)
            this.mImageViews.add(view)
        }
        // Tapping a bar makes its row the selection, exactly as initResource does for the first
        // row.
        progressBar.setOnClickListener {
            this.onProgressBarClick(progressBar)
        }
        this.mResourceLayout.addView(view)
    }

    /**
     * Marks the row as image or video and shows a circular thumbnail of the resource the element's
     * value points to.
     */
    private fun addMediaResource(json:JSONObject, resourceText: TextView, element: JSONObject, thumb: ImageView, thumbText: TextView) {
        resourceText.text = "图/视"
        resourceText.setBackgroundResource(R.drawable.tu_shape)
        resourceText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10f)
        val key = element.getString("value")
        // The element's value is a key into the resource map. When the map or the key is absent the
        // thumb is left unchanged.
        json.optJSONObject("resource")?.let { resource ->
            if (resource.has(key)) {
                val path = resource.getString(key)
                thumb.visibility = View.VISIBLE
                thumbText.visibility = View.GONE
                // frame(1000) is Glide's video frame time in microseconds, so a video resource
                // shows its frame at 1ms; images ignore it. The placeholder also covers failed
                // loads.
                val options = RequestOptions().circleCrop().placeholder(R.drawable.bg_circle_default).error(R.drawable.bg_circle_default).diskCacheStrategy(
                    DiskCacheStrategy.ALL).frame(1000)
                Glide.with(this).load(path).apply(options).into(thumb)
            }
        }
    }

    /**
     * Marks the row as text and shows the first character of the element's value in place of an
     * image thumb. An empty value leaves the layout's own text.
     */
    private fun addTextResource(resourceText: TextView, thumb: ImageView, thumbText: TextView, element: JSONObject) {
        resourceText.text = "字"
        resourceText.setBackgroundResource(R.drawable.zi_shape)
        resourceText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f)
        thumb.visibility = View.GONE
        thumbText.visibility = View.VISIBLE
        val text = element.getString("value")
        if (text.length > 0) {
            thumbText.text = text.subSequence(0, 1)
        }
    }

    /**
     * Makes the given bar the selected row. It hides and stops the local preview, highlights this
     * bar and resets the others' colours, updates the preview boxes, then starts both the template
     * video and the user's resource for the element named by the bar's tag.
     */
    private fun onProgressBarClick(rangeBar: RangeSeekBar) {
        this.mLocalResourceLayout.visibility = View.GONE
        this.mLocalVideoView.stopPlayback()

        val size = this.mResourceLayout.childCount
        for (idx in 0 until size) {
            val view = this.mResourceLayout.getChildAt(idx)
            val progressBar = view.findViewById<RangeSeekBar>(R.id.resource_progress_bar)
            // A row without a resource_progress_bar yields null from findViewById, and the
            // is-check skips it.
            if (progressBar is RangeSeekBar) {
                if (progressBar == rangeBar) {
                    progressBar.onClick()
                } else {
                    progressBar.resetColor()
                }
            }
        }

        val elementsName = rangeBar.tag as String
        // The element's start and end boxes, from the template's size to the preview's.
        this.mTemplatePreview?.let { preview ->
            val points = this.mViewModel.getElementPoints(this.mValue, elementsName, mItem?.width ?: 1, mItem?.height ?: 1, preview.width, preview.height)
            preview.setPoints(points.first, points.second)
        }
        // The template video is started before the user resource, so each selection restarts both
        // panels.
        this.displayElementResource(elementsName)
        this.displayUserElementResource(elementsName)
    }

    /**
     * Shows the tip and starts loading the picked resource for the named user element. Only
     * entries with both value and type go further. Text elements stop after the tip, which leaves
     * the local views hidden.
     */
    private fun displayUserElementResource(elementName: String) {
        this.mLocalImageView.visibility = View.GONE
        this.mLocalVideoView.visibility = View.GONE
        // Re-centres the server panel while the local panel is hidden; setLocalResource moves it
        // right again once something loads.
        this.mServerReourceLayout.gravity = Gravity.CENTER

        mValue?.let { json ->
            if (json.has("userElements")) {
                val userElements = json.getJSONArray("userElements")
                val size = userElements.length()
                for (index in 0 until size) {
                    val userElement = userElements.getJSONObject(index)
                    if (userElement.has("name")) {
                        val name = userElement.getString("name")
                        if (name == elementName) {
                            if (userElement.has("value") && userElement.has("type")) {

                                var tip = ""
                                if (userElement.has("tip")) {
                                    tip = userElement.getString("tip")
                                }

                                // An empty or missing tip makes the view INVISIBLE rather than
                                // GONE, so the layout does not shift between rows.
                                if (tip.length > 0) {
                                    this.mResourceTipView.visibility = View.VISIBLE
                                    this.mResourceTipView.text = tip
                                } else {
                                    this.mResourceTipView.visibility = View.INVISIBLE
                                }

                                val type = userElement.getString("type")
                                if (type == "text") {
                                    return
                                }

                                val value = userElement.getString("value")
                                // "##" values are resolved through the resource map. An unknown
                                // key yields an empty path, which LocalPathSubscribe then
                                // receives.
                                val path = this.getResourcePath(value)
                                var startTime = 0
                                // Defaults used when the element has no videoProp or lacks either
                                // key: start at 0, normal speed.
                                var playSpeed = 1.0
                                this.getUserElementVideoProp(name)?.let { videoProp ->
                                    if (videoProp.has("startTime")) {
                                        startTime = videoProp.getInt("startTime")
                                    }
                                    if (videoProp.has("playSpeed")) {
                                        playSpeed = videoProp.getDouble("playSpeed")
                                    }
                                }
                                // LocalPathSubscribe runs on the io scheduler. Its emission
                                // reaches ElementResourceConsumer on the main thread, together
                                // with the raw value, type, start time and speed; errors go to
                                // DisplayUserElementErrorConsumer.
                                Observable.create(LocalPathSubscribe(path, this, elementName)).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(ElementResourceConsumer(value, type, startTime, playSpeed, this, elementName), DisplayUserElementErrorConsumer)
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Plays the template video for the named entry of elements, from the earliest start time of
     * that element's actions at speed 1.0. Nothing plays when elements lacks the name or mItem has
     * no video.
     */
    private fun displayElementResource(elementName: String) {
        mValue?.let { json ->
            if (json.has("elements")) {

                val elements = json.getJSONArray("elements")

                val elementsSize = elements.length()
                for (elementIndex in 0 until elementsSize) {
                    val element = elements.getJSONObject(elementIndex)
                    if (element.has("name")) {
                        val name = element.getString("name")
                        if (name == elementName) {
                            // Each matching entry restarts playback, so with repeated names the
                            // last match is the one left playing.
                            this.mVideoView.visibility = View.VISIBLE
                            mItem?.video?.let { path ->
                                this.playServerVideo(
                                    name,
                                    path,
                                    getActionStartTime(name),
                                    1.0
                                )
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Returns the smallest startTime among actions naming the element, or 0 when there are none.
     * Actions starting at 5000 and 2000 give 2000.
     */
    private fun getActionStartTime(elementName: String): Int {
        val startTimes = mutableListOf<Int>()
        mValue?.takeIf { it.has("actions") }?.getJSONArray("actions")?.let { actions ->
            val size = actions.length()
            for (idx in 0 until size) {
                val action = actions.getJSONObject(idx)
                if (action.has("element")) {
                    val element = action.getString("element")
                    if (element == elementName) {
                        if (action.has("startTime")) {
                            startTimes.add(action.getInt("startTime"))
                        }
                    }
                }
            }
        }
        startTimes.sort()
        return if (startTimes.isEmpty()) 0 else startTimes[0]
    }

    /**
     * Resolves the value of the first elements entry with the given name through getResourcePath.
     * A missing designmap, array, name or value gives "".
     */
    private fun getElementResourcePath(elementName: String): String {
        mValue?.let { json ->
            if (json.has("elements")) {
                val elements = json.getJSONArray("elements")
                val size = elements.length()
                for (idx in 0 until size) {
                    val element = elements.getJSONObject(idx)
                    if (element.has("name")) {
                        val name = element.getString("name")
                        if (name == elementName && element.has("value")) {
                            return getResourcePath(element.getString("value"))
                        }
                    }
                }
            }
        }
        return ""
    }

    /**
     * Replaces whatever the template video view was playing. http(s) paths go through the
     * application proxy's URL; other paths are used as given. Speed, start time and element name
     * reach PlayServerVideoPreparedListener, which the player calls once the source is prepared.
     */
    private fun playServerVideo(elementName: String, path: String, startTime: Int, playSpeed: Double) {
        this.mVideoView.stopPlayback()

        // The handler is created once and kept, so onPause can remove mServerRunnable from the
        // same instance.
        if (this.mServerHandler == null) {
            this.mServerHandler = Handler()
        }
        if (path.startsWith("http")) {
            mVideoView.setVideoPath(HypnosApplication.getProxy(this).getProxyUrl(path))
        } else {
            mVideoView.setVideoPath(path)
        }
        mVideoView.setOnPreparedListener(PlayServerVideoPreparedListener(this, playSpeed, startTime, elementName))
    }

    /**
     * Returns the videoProp object of the first elements entry with the given name, or null when
     * there is none.
     */
    private fun getElementVideoProp(elementName: String): JSONObject? {
        this.mValue?.let { json ->
            if (json.has("userElements")) {
                val elements = json.getJSONArray("elements")
                val size = elements.length()
                for (idx in 0 until size) {
                    val element = elements.getJSONObject(idx)
                    if (element.has("name")) {
                        val name = element.getString("name")
                        if (name == elementName && element.has("videoProp")) {
                            return element.getJSONObject("videoProp")
                        }
                    }
                }
            }
        }
        return null
    }

    /**
     * Same lookup as getElementVideoProp but over userElements; displayUserElementResource reads
     * startTime and playSpeed from the result.
     */
    private fun getUserElementVideoProp(elementName: String): JSONObject? {
        this.mValue?.let { json ->
            if (json.has("userElements")) {
                val userElements = json.getJSONArray("userElements")
                val size = userElements.length()
                for (idx in 0 until size) {
                    val userElement = userElements.getJSONObject(idx)
                    if (userElement.has("name")) {
                        val name = userElement.getString("name")
                        if (name == elementName && userElement.has("videoProp")) {
                            return userElement.getJSONObject("videoProp")
                        }
                    }
                }
            }
        }
        return null
    }

    /**
     * A value starting with "##" is a key into the designmap's resource map: "##a" with resource
     * {"##a": "clip.mp4"} gives "clip.mp4", and an unknown key gives "". Any other value, such as
     * "clip.mp4", is already a path and is returned unchanged.
     */
    private fun getResourcePath(value: String): String {
        if (value.startsWith("##")) {
            mValue?.let { json ->
                if (json.has("resource")) {
                    json.getJSONObject("resource")?.let { resource ->
                        if (resource.has(value)) {
                            return resource.getString(value)
                        }
                    }
                }
            }
            return ""
        } else {
            return value
        }
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        // Up navigation closes the editor; the call still falls through to super for every item.
        if (item?.itemId == android.R.id.home) {
            finish()
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * Starts an export. It disables the button (mProgressRunnable keeps ticking only while the
     * button is disabled), records the click with the template id, starts the percentage timer,
     * and then exports at once or leaves it to onUploadSuccess.
     */
    private fun onExportClick(id: Int) {
        this.mRequestCreateVideo = true
        this.mExportButton.isEnabled = false
        val properties = Properties()
        properties.setProperty("temple_id", "$id")
        // The property key is spelled "temple_id" exactly; analytics reads it under that name.
        HypnosUtil.trackCustomEvent(this, "create_video_click", properties)
        this.setFactoryProgress()
        // With picks still queued, the export is deferred: mRequestCreateVideo stays set and
        // onUploadSuccess calls createVideo once the last of them is uploaded.
        if (this.mImageUploadIndexs.isNotEmpty()) {
            this.mRequestCreateVideo = true
        } else {
            this.createVideo()
        }
    }

    /**
     * Collects the limits for MediaSelectActivity from the designmap and starts it. It gathers
     * size, allowed types, filter list, transition and speed for the named element, plus the
     * element's action duration and start time.
     */
    private fun onImageClick(elementsName: String) {
        var width = 0
        var height = 0
        var allowType = "image,video"
        // Default filter list as a JSON array string, used when the designmap has no
        // options.filterOptions.
        var filterOptions = "[\"manycolors\",\"blackwhite\",\"punk\",\"industry\",\"noonafter\",\"coldfrost\",\"proudsunny\",\"cyanlemon\",\"summerday\",\"tinypink\",\"onlybeauty\"]"
        var transition = ""
        var playSpeed: Double = 1.0
        this.mValue?.let { json ->
            if (json.has("userElements")) {
                val userElements = json.getJSONArray("userElements")
                val usize = userElements.length()
                for (uidx in 0 until usize) {
                    val userElement = userElements.getJSONObject(uidx)
                    // getString throws when a userElements entry has no name, so every entry needs
                    // one.
                    val name = userElement.getString("name")
                    if (elementsName == name) {
                        if (userElement.has("width")) {
                            width = userElement.getInt("width")
                        }
                        if (userElement.has("height")) {
                            height = userElement.getInt("height")
                        }
                    }
                }
            }

            // elements only fills a size still at 0, so the user element's values take priority. A
            // user element with width 720 and no height, over an element of 1080x1920, gives
            // 720x1920.
            if (json.has("elements")) {
                val elements = json.getJSONArray("elements")
                val size = elements.length()
                for (idx in 0 until size) {
                    val element = elements.getJSONObject(idx)
                    if (elementsName == element.getString("name")) {
                        if (element.has("width") && width == 0) {
                            width = element.getInt("width")
                        }
                        if (element.has("height") && height == 0) {
                            height = element.getInt("height")
                        }
                        // Each typeOptions entry is appended to the base "image,video"; ["video"]
                        // gives "image,video,video".
                        if (element.has("option")) {
                            val option = element.getJSONObject("option")
                            if (option.has("typeOptions")) {
                                val typeOptions = option.getJSONArray("typeOptions")
                                val tsize = typeOptions.length()
                                for (tidx in 0 until tsize) {
                                    val type = typeOptions.getString(tidx)
                                    allowType += ",$type"
                                }
                            }
                        }

                        // playSpeed comes only from elements' videoProp and is forwarded as
                        // "play_speed".
                        if (element.has("videoProp")) {
                            val videoProp = element.getJSONObject("videoProp")
                            if (videoProp.has("playSpeed")) {
                                playSpeed = videoProp.getDouble("playSpeed")
                            }
                        }
                    }
                }
            }

            if (json.has("userElements")) {
                val userElements = json.getJSONArray("userElements")
                val usize = userElements.length()
                for (uidx in 0 until usize) {
                    val userElement = userElements.getJSONObject(uidx)
                    val name = userElement.getString("name")
                    if (elementsName == name) {
                        if (userElement.has("type")) {
                            userElement.getString("type")
                        }
                        if (userElement.has("value")) {
                            val value = userElement.getString("value")
                            if (value.startsWith("##")) {
                                if (json.has("resource")) {
                                    val resource = json.getJSONObject("resource")
                                    val path = resource.getString(value)
                                }
                            }
                        }
                    }
                }
            }

            if (json.has("actions")) {
                val actions = json.getJSONArray("actions")
                for (aidx in 0 until actions.length()) {
                    val action = actions.getJSONObject(aidx)
                    // The transition of the element's action that carries one, offered in the editor.
                    if (elementsName == action.optString("element") && action.has("transition")) {
                        transition = action.getJSONObject("transition").optString("value")
                    }
                }
            }

            // A top-level options.filterOptions array replaces the default list, serialized back
            // to a JSON string with toString.
            if (json.has("options")) {
                val options = json.getJSONObject("options")
                if (options.has("filterOptions")) {
                    val filterArray = options.getJSONArray("filterOptions")
                    filterOptions = filterArray.toString()
                }
            }
        }

        val intent = Intent(this, MediaSelectActivity::class.java)
        // Size limits are passed only when positive, so elements with no width or height impose
        // none.
        if (width > 0) {
            intent.putExtra("max_width", width)
        }
        if (height > 0) {
            intent.putExtra("max_height", height)
        }
        intent.putExtra("allow_type", allowType)
        // Latest action end minus earliest action start: actions 1000–4000 and 6000–9000 give
        // 8000.
        intent.putExtra("cut_video_duration", this.getActionDuration(elementsName))
        intent.putExtra("filterOptions", filterOptions)
        intent.putExtra("start_time", this.getActionStartTime(elementsName))
        // The picker always gets the template's own video as the reference resource, typed
        // "video", with the element's earliest start time.
        intent.putExtra("resource", mItem?.video ?: "")
        intent.putExtra("resource_type", "video")
        intent.putExtra("play_speed", playSpeed)
        if (transition.isNotEmpty()) {
            intent.putExtra("transition", transition)
        }
        startActivityForResult(intent, SELECT_MEDIA)
    }

    /**
     * Handles the picker result. On success it records filter, start position and transition,
     * fills the oldest queued row's thumb, shows the pick in the local panel, and starts the
     * upload whose callback writes it into mValue. The type extra is 0 for an image and 1 for a
     * video.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode == RESULT_OK && data != null && requestCode == SELECT_MEDIA) {
            // Shown before the upload starts; onUploadSuccess or onUploadFailure dismisses it.
            this.mProgressDialog?.show()
            val options = RequestOptions().circleCrop().error(R.drawable.bg_circle_default).placeholder(R.drawable.bg_circle_default).frame(1000)
            // -1 when the extra is missing.
            val type = data.getIntExtra("type", -1)
            val path = data.getStringExtra("video_path")
            // A new pick for the row replaces the filter and start position an earlier pick left.
            this.mFilterLut.remove(mIndex)
            this.mVideoStartPos.remove(mIndex)
            val filterLut = data.getStringExtra("filter_lut")
            if (filterLut != null && filterLut.length > 0) {
                this@TemplateEditorActivity.mFilterLut.put(mIndex, filterLut)
            }
            val transition = data.getStringExtra("transition")
            if (transition != null && transition.length > 0) {
                // Queued rather than keyed by row; updateTransitions takes the head of this list
                // on the next upload success.
                this@TemplateEditorActivity.mTransitions.add(transition)
            }
            // Takes the oldest queued row, matching the FIFO order in which onUploadSuccess takes
            // indexes.
            val view = this.mImageViews.removeAt(0)
            val imageView = view.findViewById<ImageView>(R.id.resource_thumb)
            imageView.visibility = View.VISIBLE
            Glide.with(imageView).asBitmap().load("file://" + path).apply(options).into(imageView)
            if (type == 0) {
                // Image preview always starts at 0 and speed 1.0.
                this.setLocalResource(type, path, 0, 1.0)
                Observable.create(ObservableOnSubscribe<Void> {
                    // Runs on the io scheduler and passes mIndex, which the uploader hands back as
                    // the index argument of onUploadSuccess.
                    this.mOssClient?.uploadImage(path, this@TemplateEditorActivity.mIndex)
                }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe()
            } else if (type == 1) {
                // Speed defaults to 1.0 and the times to 0. updateSpeed skips zero times, so a
                // missing start or end leaves any earlier value in videoProp.
                val speed = data.getFloatExtra("speed", 1.0f)
                val startTime = data.getIntExtra("start_time", 0)
                val endTime = data.getIntExtra("end_time", 0)
                this.updateSpeed(mIndex, speed, startTime, endTime)
                val videoStartPos = data.getStringExtra("video_start_pos")
                if (videoStartPos != null && videoStartPos.length != 0) {
                    this@TemplateEditorActivity.mVideoStartPos.put(mIndex, videoStartPos)
                }
                this.mSpeedMap.put(mIndex, speed)
                this.setLocalResource(type, path, startTime, speed.toDouble())
                Observable.create(ObservableOnSubscribe<Void> {
                    // The upload table is read on the io scheduler. A stored non-empty server path
                    // for this file counts as an upload: onUploadSuccess gets the file name, that
                    // path and type 1, and OssClient is not called.
                    val upload = AppDatabase.getInstance(this@TemplateEditorActivity).uploadDao().getUpload(path)
                    if (upload != null && upload.server.length > 0) {
                        this@TemplateEditorActivity.onUploadSuccess(File(path).name, upload.server, 1, this.mIndex)
                    } else {
                        this.mOssClient?.uploadVideo(path, this@TemplateEditorActivity.mIndex)
                    }
                }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe()
            }
        } else if (requestCode == SELECT_MEDIA) {
            // The picker came back without a result: drop what its thumb click queued.
            this.mImageUploadIndexs.removeLastOrNull()
            this.mImageViews.removeLastOrNull()
        }
    }

    /**
     * Shows a picked or stored resource in the local panel and moves the server panel to the
     * right. Type 0 loads an image scaled to fit; type 1 plays a video through
     * LocalResourcePreparedListener with the given speed and start. Other types only make the
     * panel visible.
     */
    internal fun setLocalResource(type: Int, path: String, startTime: Int, playSpeed: Double) {
        this.mServerReourceLayout.gravity = Gravity.RIGHT or Gravity.CENTER_VERTICAL
        this.mLocalResourceLayout.visibility = View.VISIBLE
        if (type == 0) {
            this.mLocalImageView.visibility = View.VISIBLE
            this.mLocalVideoView.visibility = View.GONE
            val imagePath = if (path.startsWith("http")) path else "file://$path"
            Glide.with(mLocalImageView).load(imagePath).into(object : SimpleTarget<Drawable>() {
                override fun onResourceReady(resource: Drawable, transition: Transition<in Drawable>?) {
                    val imageWidth = resource.intrinsicWidth
                    val imageHeight = resource.intrinsicHeight
                    val imageProportion = imageWidth.toFloat() / imageHeight.toFloat()

                    val screenWidth = mLocalResourceLayout.getWidth()
                    val screenHeight = mLocalResourceLayout.getHeight()
                    val screenProportion = screenWidth.toFloat() / screenHeight.toFloat()

                    val lp = mLocalImageView.getLayoutParams()
                    // Fits the image inside the panel and keeps its proportions. A 1000x500 image
                    // (2.0) in a 400x600 panel (0.667) becomes 400x200; a 500x1000 image (0.5) in
                    // a 400x300 panel becomes 150x300.
                    if (imageProportion > screenProportion) {
                        lp.width = screenWidth
                        lp.height = (screenWidth / imageProportion).toInt()
                    } else {
                        lp.width = (screenHeight * imageProportion).toInt()
                        lp.height = screenHeight
                    }
                    mLocalImageView.setLayoutParams(lp)
                    mLocalImageView.setImageDrawable(resource)
                }
            })
        } else if (type == 1) {
            this.mLocalVideoView.visibility = View.VISIBLE
            this.mLocalImageView.visibility = View.GONE
            this.mLocalVideoView.stopPlayback()
            // Same source rule as playServerVideo: http(s) goes through the application proxy URL,
            // files are played directly.
            if (path.startsWith("http")) {
                mLocalVideoView.setVideoPath(HypnosApplication.getProxy(this).getProxyUrl(path))
            } else {
                mLocalVideoView.setVideoPath(path)
            }
            mLocalVideoView.setOnPreparedListener(LocalResourcePreparedListener(this, playSpeed, startTime))
        }
    }

    /**
     * Returns the name of the userElements entry at index. Gives "" when the index is out of
     * range, the entry has no name, or there is no designmap.
     */
    internal fun getElementName(index: Int): String {
        this.mValue?.let { json ->
            if (json.has("userElements")) {
                val userElements = json.getJSONArray("userElements")
                val size = userElements.length()
                for (idx in 0 until size) {
                    if (idx == index) {
                        val userElement = userElements.getJSONObject(index)
                        if (userElement.has("name")) {
                            return userElement.getString("name")
                        }
                    }
                }
            }
        }
        return ""
    }

    /**
     * Duration covered by the element's actions: the latest endTime minus the earliest startTime.
     * Spans 1000–4000 and 6000–9000 give 8000. Without a designmap or an actions key the result is
     * 0.
     */
    internal fun getActionDuration(elementName: String): Int {
        this.mValue?.let { json ->
            val startTimes = arrayListOf<Int>()
            val endTimes = arrayListOf<Int>()
            if (json.has("actions")) {
                val actions = json.getJSONArray("actions")
                val size = actions.length()
                for (index in 0 until size) {
                    val action = actions.getJSONObject(index)
                    if (action.has("element")) {
                        val ename = action.getString("element")
                        if (elementName == ename) {
                            if (action.has("startTime")) {
                                startTimes.add(action.getInt("startTime"))
                            }

                            if (action.has("endTime")) {
                                endTimes.add(action.getInt("endTime"))
                            }
                        }
                    }
                }

                startTimes.sort()
                endTimes.sort()
                val endTime = if (endTimes.isEmpty()) 0 else endTimes[endTimes.size - 1]
                val startTime = if (startTimes.isEmpty()) 0 else startTimes[0]
                return endTime - startTime
            }
        }
        return 0
    }

    /**
     * Applies one finished upload on the UI thread. The index argument picks which userElements
     * entry receives the server path and type. The queue head, taken in tap order, is the key for
     * the filter and start position stored by onActivityResult. The transition head follows.
     */
    override fun onUploadSuccess(fileName: String, filePath: String, type: Int, index: Int) {
        runOnUiThread {
            this.mProgressDialog?.dismiss()
            // Every success consumes one queued tap; the queue must not be empty here.
            val imageIdx = this.mImageUploadIndexs.removeAt(0)
            updateUserElementResourceWithIndex(index, fileName, filePath, type)
            this.updateFilter(index, this.mFilterLut[imageIdx])
            updatePolygonConfig(index, this.mVideoStartPos[imageIdx])
            this.updateTransitions(index)
            // While an export is pending, the upload that empties the queue calls createVideo, so
            // the deferred export runs from here once every pick is in.
            if (this.mRequestCreateVideo && this.mImageUploadIndexs.isEmpty()) {
                createVideo()
            }
        }
    }

    /**
     * Writes the oldest queued transition into each action of the element at index that has a
     * transition object. The head is removed even when no element name is found, so every upload
     * success consumes one queued transition.
     */
    private fun updateTransitions(index: Int) {
        if (this.mTransitions.isEmpty()) {
            return
        }
        val transition = this.mTransitions.removeAt(0)
        this.mValue?.let { json ->
            var elementName = ""
            if (json.has("userElements")) {
                val userElements = json.getJSONArray("userElements")
                val size = userElements.length()
                for (idx in 0 until size) {
                    if (index == idx) {
                        val userElement = userElements.getJSONObject(idx)
                        if (userElement.has("name")) {
                            elementName = userElement.getString("name")
                        }
                    }
                }
            }

            if (elementName.length == 0) {
                return
            }

            if (json.has("actions")) {
                val actions = json.getJSONArray("actions")
                val size = actions.length()
                for (idx in 0 until size) {
                    val action = actions.getJSONObject(idx)
                    if (action.has("element") && action.has("transition")) {
                        val element = action.getString("element")
                        if (elementName == element) {
                            action.getJSONObject("transition").put("value", transition)
                        }
                    }
                }
                // The actions array is the one held inside mValue, so the edits are already in
                // place and the put stores the same array again.
                this.mValue?.put("actions", actions)
            }
        }
    }

    /**
     * Stores the picked speed and trim in the element's videoProp, creating videoProp when absent.
     * Non-positive speeds are ignored. Speed 2.0 with start 0 and end 5000 sets playSpeed 2.0 and
     * endTime 5000 and leaves any existing startTime.
     */
    private fun updateSpeed(index: Int, speed: Float, startTime: Int, endTime: Int) {
        if (speed <= 0.0f) {
            return
        }
        this.mValue?.let { json ->
            if (json.has("userElements")) {
                val userElements = json.getJSONArray("userElements")
                val size = userElements.length()
                for (idx in 0 until size) {
                    if (idx == index) {
                        val userElement = userElements.getJSONObject(idx)
                        val videoProp = if (userElement.has("videoProp")) userElement.getJSONObject("videoProp") else JSONObject()
                        videoProp.put("playSpeed", speed)
                        if (startTime != 0) {
                            videoProp.put("startTime", startTime)
                        }

                        if (endTime != 0) {
                            videoProp.put("endTime", endTime)
                        }
                        userElement.put("videoProp", videoProp)
                    }
                }
                this.mValue?.put("userElements", userElements)
            }
        }
    }

    /**
     * For each action of the element at index, adds "polygon" to subactions once and sets
     * polygonConfig's startPos and endPos both to the given position. A null or empty position
     * changes nothing.
     */
    private fun updatePolygonConfig(index: Int, startPos: String?) {
        if (startPos == null || startPos.length == 0) {
            return
        }
        this.mValue?.let { json ->
            var elementName = ""
            if (json.has("elements")) {
                val userElements = json.getJSONArray("userElements")
                val size = userElements.length()
                for (idx in 0 until size) {
                    if (index == idx) {
                        val userElement = userElements.getJSONObject(idx)
                        elementName = userElement.getString("name")
                    }
                }
            }
            if (json.has("actions")) {
                val actions = json.getJSONArray("actions")
                val size = actions.length()
                for (idx in 0 until size) {
                    val action = actions.getJSONObject(idx)
                    // getString throws if an action has no element, so every action needs one.
                    if (elementName == action.getString("element")) {
                        val subActions = if (action.has("subactions")) action.getJSONArray("subactions") else JSONArray()
                        var polygonExist = false
                        val subsize = subActions.length()
                        for (subidx in 0 until subsize) {
                            val subaction = subActions.getString(subidx)
                            if (subaction == "polygon") {
                                polygonExist = true
                                break
                            }
                        }
                        if (!polygonExist) {
                            // The contains-check keeps repeated uploads for the same row from
                            // adding "polygon" twice.
                            subActions.put("polygon")
                        }
                        action.put("subactions", subActions)

                        val polygonConfig = if (action.has("polygonConfig")) action.getJSONObject("polygonConfig") else JSONObject()
                        polygonConfig.put("startPos", startPos)
                        polygonConfig.put("endPos", startPos)
                        action.put("polygonConfig", polygonConfig)
                    }
                }
                this.mValue?.put("actions", actions)
            }
        }
    }

    /**
     * Sets the filter on the userElements entry at index and also appends it to the same-named
     * element's filterOptions. A null or empty filter changes nothing.
     */
    private fun updateFilter(index: Int, filter: String?) {
        if (filter == null || filter.length == 0) {
            return
        }
        this.mValue?.let { json ->
            if (json.has("userElements")) {
                val userElements = json.getJSONArray("userElements")
                val size = userElements.length()
                for (idx in 0 until size) {
                    if (idx == index) {
                        val userElement = userElements.getJSONObject(idx)
                        userElement.put("filter", filter)
                        this.updateElementFilterOptions(userElement.getString("name"), filter)
                    }
                }
                this.mValue?.put("userElements", userElements)
            }
        }
    }

    /**
     * Appends the filter to options.filterOptions of each elements entry with the given name,
     * creating options and the array when missing. Each call appends, so repeating a filter adds
     * it again.
     */
    private fun updateElementFilterOptions(elementName: String, filter: String) {
        this.mValue?.let { json ->
            if (json.has("elements")) {
                val elements = json.getJSONArray("elements")
                val size = elements.length()
                for (idx in 0 until size) {
                    val element = elements.getJSONObject(idx)
                    val name = element.getString("name")
                    if (name == elementName) {
                        val options = if (element.has("options")) element.getJSONObject("options") else JSONObject()
                        val filterOptions = if (options.has("filterOptions")) options.getJSONArray("filterOptions") else JSONArray()
                        filterOptions.put(filter)
                        options.put("filterOptions", filterOptions)
                        element.put("options", options)
                    }
                }
                this.mValue?.put("elements", elements)
            }
        }
    }

    /**
     * Sets the entry at index to the uploaded path and updates its type. With the default type -1
     * the type and typeOptions stay as they were.
     */
    private fun updateUserElementResourceWithIndex(index: Int, name: String, filePath: String, type: Int = -1) {
        this.mValue?.let { json ->
            if (json.has("userElements")) {
                val userElements = json.getJSONArray("userElements")
                val size = userElements.length()
                for (idx in 0 until size) {
                    if (idx == index) {
                        val userElement = userElements.getJSONObject(idx)
                        this.updateUserElementType(userElement, type)
                        userElement.put("value", filePath)
                    }
                }
                this.mValue?.put("userElements", userElements)
            }
        }
    }

    /**
     * Maps 0 to "image" and 1 to "video"; any other type leaves the field unchanged.
     * addTypeOptions is then told of the type either way.
     */
    private fun updateUserElementType(userElement: JSONObject, type: Int) {
        if (type == 0) {
            userElement.put("type", "image")
        } else if (type == 1) {
            userElement.put("type", "video")
        }
        this.addTypeOptions(userElement.getString("name"), type)
    }

    /**
     * Adds "image" or "video" to the same-named element's options.typeOptions if it is not already
     * there, creating options and the array as needed.
     */
    private fun addTypeOptions(elementName: String, type: Int) {
        this.mValue?.let { json ->
            if (json.has("elements")) {
                val elements = json.getJSONArray("elements")
                val size = elements.length()
                for (idx in 0 until size) {
                    val element = elements.getJSONObject(idx)
                    val name = element.getString("name")
                    if (name == elementName) {
                        val options = if (element.has("options")) element.getJSONObject("options") else JSONObject()
                        val typeOptions = if (options.has("typeOptions")) options.getJSONArray("typeOptions") else JSONArray()
                        var tp = ""
                        if (type == 0) {
                            tp = "image"
                        } else if (type == 1) {
                            tp = "video"
                        }
                        // These returns exit addTypeOptions itself, not only the loop body, so
                        // later entries with the same name are not visited.
                        if (tp.length == 0) {
                            return
                        }
                        var contains = false
                        val tsize = typeOptions.length()
                        for (tidx in 0 until tsize) {
                            val t = typeOptions.getString(tidx)
                            if (t == tp) {
                                contains = true
                                break
                            }
                        }
                        if (contains) {
                            return
                        }
                        typeOptions.put(tp)
                        options.put("typeOptions", typeOptions)
                        element.put("options", options)
                    }
                }
                this.mValue?.put("elements", elements)
            }
        }
    }

    /**
     * Sets one entry of the resource map, creating the map when json has none, and stores the map
     * under mValue's "resource" key.
     */
    private fun updateResource(json: JSONObject, name: String, value: String) {
        val resource = if (json.has("resource")) json.getJSONObject("resource") else JSONObject()
        resource.put(name, value)
        this.mValue?.put("resource", resource)
    }

    /**
     * Removes the head of the upload queue and marks that row, found by its userElements index, as
     * failed; a pending export is reset.
     */
    override fun onUploadFailure() {
        runOnUiThread {
            this.mProgressDialog?.dismiss()
            // The queue head is the tap this failure belongs to, since results are paired with
            // taps in tap order.
            val index = this.mImageUploadIndexs.removeAt(0)
            if (index >= 0 || index <= this.mResourceLayout.childCount) {
                // getChildAt returns null past the last row. Each view is looked up by id, so a
                // missing row or missing id makes the ?. calls skip it; the toast still shows.
                val view = this.mResourceLayout.getChildAt(index)
                view?.findViewById<LinearLayout>(R.id.item_editor_image_layout)?.visibility = View.GONE
                view?.findViewById<TextView>(R.id.item_editor_image_upload_text)?.visibility = View.VISIBLE
                view?.findViewById<ImageView>(R.id.item_editor_image)?.visibility = View.GONE
                view?.findViewById<TextView>(R.id.item_editor_image_upload_text)?.text = "图片上传失败"
                Toast.makeText(this, "上传图片失败", Toast.LENGTH_SHORT).show()
            }
            // A pending export is given up, so the button can be pressed again.
            if (this.mRequestCreateVideo) {
                this.resetCreateVideoStatus()
            }
        }
    }

    private fun setFactoryProgress() {
        // First tick after 100ms; mProgressRunnable then schedules itself.
        this.mHandler.postDelayed(this.mProgressRunnable, 100)
    }

    // Advances the export button's percentage while the export is running, slowing down in later stages.
    @SuppressLint("SetTextI18n")
    private val mProgressRunnable = object : Runnable {
        override fun run() {
            // Stops ticking once the button is enabled again (the export has ended) or the count
            // is at 99, so the bar never shows 100 by itself.
            if (mExportButton.isEnabled || mProgress == 99) {
                return
            }

            // Steps take 100ms by default, 200ms from 51 to 79 and 300ms from 81 on. Counting from
            // 0, 99 shows after about 16.2 seconds and then holds.
            var interval = 100L
            if (mProgress in 51..79) {
                interval = 200L
            } else if (mProgress in 81..99) {
                interval = 300L
            }
            mProgress += 1
            mExportButton.text = "生成中 $mProgress%"
            mHandler.postDelayed(this, interval)
        }

    }

    /**
     * Ends an export either way: the button gets its label back and is enabled, which also stops
     * mProgressRunnable at its next tick, and the pending flag and count are cleared.
     */
    private fun resetCreateVideoStatus() {
        mExportButton.text = "制作"
        mExportButton.isEnabled = true
        mRequestCreateVideo = false
        mProgress = 0
    }

    /**
     * Sends the whole edited designmap. On failure the button is reset so the export can be tried
     * again, and the message is shown.
     */
    private fun createVideo() {
        // Nothing is sent while mValue is null; the button then stays disabled.
        mValue?.let { json ->
            mViewModel.createVideo(json.toString()) { message ->
                this.resetCreateVideoStatus()
                Toast.makeText(this, message, Toast.LENGTH_SHORT).show()
            }
        }
    }

    /**
     * Called by the createVideoLiveData observer. It re-enables the button, keeps the output URL
     * in mVideoURL, and hands the result data to CreateVideoSuccessRunnable on the UI thread.
     */
    private fun createVideoSuccess(hypons: Hypons) {
        this.resetCreateVideoStatus()
        val data = hypons.data
        this.mVideoURL = data.outputurl
        runOnUiThread(CreateVideoSuccessRunnable(this, data))
    }

    /**
     * Opens a focusable popup prefilled with the named element's current value. Cancel hides the
     * keyboard and closes it; confirm takes the queued row view and passes the text and row to
     * onTextConfirmClick.
     */
    private fun onTextClick(elementName: String) {
        val popView = LayoutInflater.from(this).inflate(R.layout.pop_editor_text, null)
        val textView = popView.findViewById<EditText>(R.id.pop_editor_text)
        val cancel = popView.findViewById<TextView>(R.id.cancel)
        val confirm = popView.findViewById<TextView>(R.id.confirm)

        this.mPopupWindow = PopupWindow(popView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, true)
        this.mPopupWindow?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)
        // Shown at the left of the window, 200px down from its top, over the decor view.
        this.mPopupWindow?.showAtLocation(window.decorView, Gravity.LEFT, 0, 200)

        val imm = this.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        // Opens the soft keyboard for the popup's EditText; cancel and confirm close it with
        // hideSoftInputFromWindow.
        imm.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS)

        this.mValue?.let { json ->
            if (json.has("userElements")) {
                val userElements = json.getJSONArray("userElements")
                val size = userElements.length()
                for (idx in 0 until size) {
                    val userElement = userElements.getJSONObject(idx)
                    if (userElement == null) {
                        continue
                    }
                    val name = userElement.getString("name")
                    if (elementName == name) {
                        val value = userElement.getString("value")
                        textView.setText(value)
                        // Places the cursor after the existing text so typing appends.
                        textView.setSelection(value.length)
                    }
                }
            }
        }

        cancel.setOnClickListener {
            imm.hideSoftInputFromWindow(textView.windowToken, 0)
            this.mPopupWindow?.dismiss()
        }

        confirm.setOnClickListener {
            this.mVideoURL = ""
            // Takes the row queued by the text thumb tap; onTextClick was called from that tap, so
            // the queue holds it.
            val view = this.mTextViews.removeAt(0)
            val text = textView.text.toString()
            imm.hideSoftInputFromWindow(textView.windowToken, 0)
            this.mPopupWindow?.dismiss()
            this.onTextConfirmClick(text, view)
        }
    }

    /**
     * Stores the edited text in the userElements entry at mIndex and shows its first character on
     * the row. Nothing happens while mIndex is -1 or when userElements is missing.
     */
    private fun onTextConfirmClick(text: String, childView: View?) {
        if (mIndex == -1) {
            return
        }
        this.mValue?.let { json ->
            if (!json.has("userElements")) {
                return
            }

            this.mValue?.getJSONArray("userElements")?.getJSONObject(mIndex)?.let { item ->
                item.put("value", text)

                val userElements = this.mValue?.getJSONArray("userElements")
                userElements?.let {
                    val len = userElements.length()
                    for (j in 0 until len) {
                        val userElement = userElements.getJSONObject(j)
                        // Every userElements position whose name matches is replaced by this same
                        // object, so entries sharing a name end up as one shared edit.
                        if (userElement.getString("name") == item.getString("name")) {
                            userElements.put(j, item)
                        }
                    }
                    this.mValue?.put("userElements", userElements)
                }

                childView?.let {
                    val textView = childView.findViewById<TextView>(R.id.text_thumb)
                    val imageView = childView.findViewById<ImageView>(R.id.resource_thumb)
                    imageView.visibility = View.GONE
                    textView.visibility = View.VISIBLE
                    // Only the first character is shown: "Hello" becomes "H", and an empty text
                    // clears the thumb.
                    textView.text = if (text.length > 1) text.subSequence(0, 1) else text
                }
            }
        }
    }

    /**
     * Drops pending callbacks from both handlers and stops both players, so nothing runs against
     * the videos while the screen is paused.
     */
    override fun onPause() {
        super.onPause()
        this.mLocalRunnable?.let {
            mLocalHandler?.removeCallbacks(it)
        }
        this.mServerRunnable?.let {
            this.mServerHandler?.removeCallbacks(it)
        }
        this.mVideoView.stopPlayback()
        this.mLocalVideoView.stopPlayback()
    }

    override fun onResume() {
        super.onResume()
        if (mIndex != -1) {
        }
    }

    /**
     * Passes itself to the callback, which gives the lambda a reference to the Runnable it is
     * running in.
     */
    class PlayRunnable(private val callback: (Runnable) -> Unit): Runnable {
        override fun run() {
            this.callback(this)
        }
    }

    companion object {

        /**
         * Request code that pairs onImageClick's startActivityForResult with onActivityResult.
         */
        private const val SELECT_MEDIA = 2000
    }
}
