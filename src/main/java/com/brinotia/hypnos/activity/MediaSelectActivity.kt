/*
 * Hosts a tabbed media picker and relays the editor's outcome back to the caller of this activity.
 * onCreate registers a non-exported receiver for the "Image_Editor" action and builds the pager
 * adapter from the launch extras. When a UCrop crop returns successfully, it starts
 * MediaEditorActivity with the cropped path and the stored size and filter options. The editor
 * answers by broadcast rather than by activity result, and the receiver copies those extras into
 * this activity's result and finishes it. The receiver is unregistered in onDestroy, which matches
 * its registration in onCreate.
 */
package com.brinotia.hypnos.activity

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.view.MenuItem
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.viewpager.widget.ViewPager

import com.google.android.material.tabs.TabLayout
import com.brinotia.hypnos.R
import com.brinotia.hypnos.adapter.MediaSelectAdapter
import com.yalantis.ucrop.UCrop

class MediaSelectActivity : AppCompatActivity() {

    private var mMaxWidth = 0;
    private var mMaxHeight = 0;

    /**
     * Kept so it can be passed on to the editor after a crop.
     */
    private var mFilterOptions : String = "";
    private lateinit var mReceiver : ImageEditorReceiver;

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_media_select)

        mReceiver = ImageEditorReceiver(this);
        // Registering in onCreate covers the whole lifetime, including the time the editor runs
        // above this activity.
        ContextCompat.registerReceiver(this, mReceiver, IntentFilter("Image_Editor"),
            ContextCompat.RECEIVER_NOT_EXPORTED);

        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        setSupportActionBar(toolbar)
        if (supportActionBar != null) {
            supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        }
        val tabLayout = findViewById<TabLayout>(R.id.tab_layout)
        val viewPager = findViewById<ViewPager>(R.id.view_pager)
        // Defaults to 720x1280 when the caller gives no size.
        mMaxWidth = intent.getIntExtra("max_width", 720)
        mMaxHeight = intent.getIntExtra("max_height", 1280)
        // filterOptions, allow_type, resource and resource_type are required extras; each !!
        // throws if one is missing.
        mFilterOptions = intent.getStringExtra("filterOptions")!!

        val res : String? = intent.getStringExtra("resource");
        val resType : String? = intent.getStringExtra("resource_type");
        val speed : Double = intent.getDoubleExtra("play_speed", 1.0);
        val cutMaxDuration : Int = intent.getIntExtra("cut_video_duration", Int.MAX_VALUE)
        val allowType : String? = intent.getStringExtra("allow_type");
        var transitionType : String? = intent.getStringExtra("transition");
        // A missing or empty transition is passed to the adapter as "".
        if (transitionType == null || transitionType.isEmpty()) {
            transitionType = "";
        }
        val startTime : Int = intent.getIntExtra("start_time", 0);
        viewPager.adapter = MediaSelectAdapter(allowType!!, startTime, speed, transitionType, mMaxWidth, mMaxHeight, 
            cutMaxDuration, res!!, resType!!, supportFragmentManager)
        tabLayout.setupWithViewPager(viewPager)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data);
        // Returns early when there is no result data, including a crop error that came back
        // without data.
        if (data == null) {
            return;
        }
        if (resultCode == Activity.RESULT_OK && requestCode == UCrop.REQUEST_CROP) {
            val resultUri = UCrop.getOutput(data);
            val intent = Intent(this, MediaEditorActivity::class.java)
            intent.putExtra("crop_image_path", resultUri?.path);
            intent.putExtra("max_width", mMaxWidth);
            intent.putExtra("max_height", mMaxHeight);
            intent.putExtra("type", 0);
            intent.putExtra("filterOptions", mFilterOptions);
            intent.putExtra("transition", getIntent().getStringExtra("transition"))
            // Nothing here reads the result for request code 100; the editor's outcome arrives
            // through ImageEditorReceiver.
            startActivityForResult(intent, 100);
        } else if (resultCode == UCrop.RESULT_ERROR) {
            // Shows the UCrop error message, or a fixed fallback text when there is none.
            Toast.makeText(this, UCrop.getError(data)?.message ?: "裁剪失败", Toast.LENGTH_SHORT).show();
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        unregisterReceiver(mReceiver);
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        if (item?.itemId == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Handles the editor's broadcast by building the result intent for this activity from the
     * broadcast's extras. crop_image_path is not copied over, but its value may already be in
     * video_path.
     */
    class ImageEditorReceiver(private val activity: MediaSelectActivity) : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            if (intent != null && "Image_Editor".equals(intent.action)) {
                val mediaIntent = Intent();
                mediaIntent.putExtra("video_path", intent.getStringExtra("video_path"));
                mediaIntent.putExtra("type", intent.getIntExtra("type", -1));
                mediaIntent.putExtra("video_start_pos", intent.getStringExtra("video_start_pos"));
                mediaIntent.putExtra("speed", intent.getFloatExtra("speed", 1.0f));
                mediaIntent.putExtra("start_time", intent.getIntExtra("start_time", 0));
                mediaIntent.putExtra("end_time", intent.getIntExtra("end_time", 0));
                mediaIntent.putExtra("filter_lut", intent.getStringExtra("filter_lut"));
                mediaIntent.putExtra("transition", intent.getStringExtra("transition"));
                // Finishing here returns RESULT_OK and the copied extras to whoever started this
                // activity.
                activity.setResult(Activity.RESULT_OK, mediaIntent);
                activity.finish();
            }
        }
    }
}
