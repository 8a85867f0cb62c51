/*
 * Shows one template passed in as a JSON extra: it fills in the text fields, plays the template's
 * looping video sized to the screen, and lets the user favourite the template or open it in
 * TemplateEditorActivity. The raw JSON string is kept as the template's identity, so it is
 * forwarded unchanged to the editor and to CollectDao. Favourite state is found by re-serialising
 * each saved Collect's content with the same Gson and comparing that text with the extra. The
 * video starts in onCreate and then follows the lifecycle: it resumes, pauses, and is stopped on
 * destroy.
 */
package com.brinotia.hypnos.activity

import android.content.Intent
import android.media.MediaPlayer
import android.os.Bundle
import android.util.TypedValue
import android.view.Gravity
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.VideoView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.brinotia.hypnos.HypnosApplication
import com.brinotia.hypnos.R
import com.brinotia.hypnos.db.CollectDao
import com.brinotia.hypnos.entity.Collect
import com.brinotia.hypnos.entity.TemplateItem
import com.brinotia.hypnos.util.HypnosUtil
import com.brinotia.hypnos.util.NetworkUtil
import java.util.Properties
import java.util.Random

class TemplateActivity : AppCompatActivity(), MediaPlayer.OnPreparedListener {

    private lateinit var mVideoView: VideoView
    /**
     * This one Gson both parses the extra and re-serialises saved content in findCollect, so its
     * settings decide whether stored favourites match the incoming string.
     */
    private val mGson: Gson = GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").serializeNulls().create()
    private var mCollectDao: CollectDao? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_template)

        mCollectDao = CollectDao(this)

        val toolbar = findViewById(R.id.toolbar) as Toolbar
        toolbar.title = "模板详情"
        toolbar.setTitleTextColor(resources.getColor(android.R.color.white))
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        val template = intent.getStringExtra("template")
        val item = mGson.fromJson(template, TemplateItem::class.java)

        val templateNameView = findViewById(R.id.template_name) as TextView
        templateNameView.text = item.name
        val tipTextView = findViewById(R.id.template_tip) as TextView
        tipTextView.text = item.tip
        val durationView = findViewById(R.id.template_duration) as TextView
        // Duration is in milliseconds and only the whole seconds are shown, so 15000 becomes
        // "00:15".
        durationView.text = "00:${item.duration / 1000}"
        val usingView = findViewById (R.id.using) as TextView
        // Shown usage count is a random number between min and max
        val random = Random();
        val min = 100
        val max = 600
        // nextInt(600) gives 0..599, and % 501 maps that to 0..500 before adding 100. For example,
        // a draw of 550 gives 550 % 501 = 49, so the text is 149.
        usingView.text = "${random.nextInt(max)%(max-min+1) + min} 人使用"

        val videoWidth = item.width
        val videoHeight = item.height
        mVideoView = findViewById(R.id.video_view)
        item?.let {
            it.video?.let { video ->
                val proxy = HypnosApplication.getProxy(this)
                mVideoView.setVideoPath(proxy.getProxyUrl(video))
                mVideoView.setOnPreparedListener(this)
                mVideoView.start()
            }
        }

        val params = mVideoView.layoutParams as FrameLayout.LayoutParams
        // Landscape videos take the full screen width, while others are narrowed by 230dp. On a
        // 1080px, 3x-density screen, a portrait video gets 1080 − 690 = 390px.
        val width = if (videoWidth > videoHeight) resources.displayMetrics.widthPixels else resources.displayMetrics.widthPixels - TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, 230.0F, resources.displayMetrics).toInt()
        params.width = width
        // Height keeps the video's aspect ratio, so a 720×1280 video at a width of 390 gets 390 ×
        // 1280/720 = 693px.
        params.height = (width * (videoHeight.toFloat() / videoWidth)).toInt()
        params.gravity = Gravity.CENTER_HORIZONTAL

        // The dialog is only a warning that cannot be cancelled by tapping outside. Both buttons
        // simply dismiss it, and loading goes on either way.
        checkNetwork()

        val startLayout = findViewById(R.id.start_editor) as LinearLayout
        startLayout.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                val properties= Properties()
                // The analytics event carries the template id before the editor opens with the
                // same raw JSON.
                properties.setProperty("template_id",item.id.toString())
                HypnosUtil.trackCustomEvent(this@TemplateActivity,"production_click",properties)
                val intent = Intent(this@TemplateActivity, TemplateEditorActivity::class.java)
                intent.putExtra("template", template)
                startActivity(intent)
            }
        })

        HypnosUtil.showMaterialIntro(this, startLayout, "点击这里替换素材", "start")
    }

    override fun onPrepared(mp: MediaPlayer?) {
        mp?.isLooping = true
    }

    private fun checkNetwork() {
        val isConnect = NetworkUtil.checkNetworkConnect(this)
        if (!isConnect) {
            val builder = AlertDialog.Builder(this)
            builder.setTitle("网络不可用")
            builder.setMessage("请检查手机的移动网络或者wifi是否连接")
            builder.setNegativeButton("取消", null)
            builder.setPositiveButton("确定", null)
            builder.setCancelable(false)
            builder.show()
        }
    }

    override fun onResume() {
        super.onResume()
        // This restarts playback when returning to the screen after onPause paused it.
        mVideoView.start()
    }

    override fun onPause() {
        super.onPause()
        mVideoView.pause()
    }

    override fun onDestroy() {
        super.onDestroy()
        mVideoView.stopPlayback()
    }


    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.menu_template, menu)
        // The collect icon starts in its pressed state when this template is already saved.
        if (findCollect() != null) menu?.findItem(R.id.collect)?.setIcon(R.drawable.btn_collect_pre)
        return true
    }

    private fun findCollect(): Collect? {
        val template = intent.getStringExtra("template")
        var find: Collect? = null
        // Every saved row is scanned, and a row matches only if its content serialises to exactly
        // the same text as the extra. If several match, the last one wins.
        mCollectDao?.query()?.forEach {
            if (mGson.toJson(it.content) == template) {
                find = it
            }
        }
        return find
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        when (item?.itemId) {
            android.R.id.home -> finish()
            R.id.collect -> {
                val template = intent.getStringExtra("template")
                val find = findCollect()
                // This toggles the favourite: an existing row is deleted by id, otherwise the raw
                // JSON is inserted, and the icon is swapped to match.
                find?.let {
                    mCollectDao?.delete(it.id)
                    item.setIcon(R.drawable.btn_collect)
                } ?: run {
                    mCollectDao?.insert(template)
                    item.setIcon(R.drawable.btn_collect_pre)
                }
            }
        }
        return super.onOptionsItemSelected(item)
    }
}
