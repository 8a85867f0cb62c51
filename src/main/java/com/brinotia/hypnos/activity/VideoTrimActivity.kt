/*
 * Lets the user pick a time range of a video in the trimmer view, then crop a region of one frame,
 * and hands both results to MediaEditorActivity. onCreate copies the intent extras into the
 * trimmer and into fields. The menu's done action grabs a frame with Glide, saves it as a PNG and
 * starts UCrop, using the target width and height as both aspect ratio and maximum size.
 * onActivityResult turns the crop rectangle into normalized corner coordinates and forwards them
 * with the trim range, speed and passed-through extras, then finishes.
 */
package com.brinotia.hypnos.activity

import android.app.ProgressDialog
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.request.target.SimpleTarget
import com.bumptech.glide.request.transition.Transition
import com.brinotia.hypnos.R
import com.brinotia.hypnos.util.HypnosUtil
import com.brinotia.hypnos.view.K4LVideoTrimmer
import com.brinotia.hypnos.view.OnK4LVideoListener
import com.brinotia.hypnos.view.OnTrimVideoListener
import com.yalantis.ucrop.UCrop
import com.yalantis.ucrop.UCropActivity
import java.io.File
import java.io.FileOutputStream
import java.util.Locale

/**
 * 视频裁剪
 */
class VideoTrimActivity : AppCompatActivity(), OnTrimVideoListener,
    OnK4LVideoListener {

    private var mVideoPath = ""
    /**
     * Target output size in pixels from the caller; it serves as UCrop's aspect ratio and maximum
     * result size and is forwarded unchanged to the editor. The default of 1 for both gives a
     * square ratio.
     */
    private var mWidth = 1
    private var mHeight = 1
    /**
     * Maximum trim length read from the intent and given to the trimmer as its max duration.
     */
    private var mCutDuration = 0
    private lateinit var mVideoTrimView : K4LVideoTrimmer
    private var mProgressDialog: ProgressDialog? = null
    private var mVideoOutputPath: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_video_trim)
        // The dialog cannot be cancelled; startCropActivity dismisses it once the crop screen has
        // been launched.
        mProgressDialog = ProgressDialog(this)
        mProgressDialog!!.setCancelable(false)
        mProgressDialog!!.setMessage("裁剪中...")

        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        mCutDuration = intent.getIntExtra("cut_video_duration", 0)
        intent.getIntExtra("video_duration", 0)
        mWidth = intent.getIntExtra("max_width", 1)
        mHeight = intent.getIntExtra("max_height", 1)
        mVideoOutputPath = HypnosUtil.getCacheDir(this) + "/" + System.currentTimeMillis() + ".mp4"
        // The video path is required: the !! throws NullPointerException if the extra is absent.
        mVideoPath = intent.getStringExtra("video_path")!!

        val resource = intent.getStringExtra("resource")
        val resourceType = intent.getStringExtra("resource_type")
        val startTime = intent.getIntExtra("start_time", 0)

        mVideoTrimView = findViewById(R.id.video_trim)

        mVideoTrimView.setResource(resource, resourceType)

        mVideoTrimView.setMaxDuration(mCutDuration)
        mVideoTrimView.setStartTime(startTime)
        mVideoTrimView.setOnTrimVideoListener(this)
        mVideoTrimView.setOnK4LVideoListener(this)
        mVideoTrimView.setVideoURI(Uri.parse(mVideoPath))
        mVideoTrimView.setVideoInformationVisibility(true)

        // Playback speed defaults to 1.0 when the caller sends none; the trimmer's speed is later
        // forwarded to the editor.
        val playSpeed = intent.getDoubleExtra("play_speed", 1.0)
        mVideoTrimView.setSpeed(playSpeed)
    }

    override fun onVideoPrepared() {

    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        val inflater: MenuInflater = menuInflater
        inflater.inflate(R.menu.menu_editor_media, menu)
        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        if (item != null) {
            // The up arrow closes the screen without forwarding anything, and done starts the
            // frame-crop step; both still fall through to the superclass result.
            if (item.itemId == android.R.id.home) {
                finish()
            } else if (item.itemId == R.id.done) {
                startCropActivity()
            }
        }
        return super.onOptionsItemSelected(item)
    }

    private fun startCropActivity() {
        // Glide decodes the video frame at 1000 microseconds, center-cropped, showing bg_default
        // until it is ready. The crop only starts once a bitmap arrives, so a failed decode never
        // opens UCrop.
        val requestOptions = RequestOptions()
            .centerCrop()
            .placeholder(R.drawable.bg_default)
            .frame(1000)
        Glide.with(this)
            .asBitmap()
            .load(mVideoPath)
            .apply(requestOptions)
            .into(object : SimpleTarget<Bitmap?>() {
                override fun onResourceReady(
                    resource: Bitmap,
                    transition: Transition<in Bitmap?>?
                ) {
                    // The frame is saved into the cache dir under a millisecond-timestamp name so
                    // UCrop can read it from a file URI.
                    val file =
                        File(HypnosUtil.getCacheDir(this@VideoTrimActivity) + "/" + System.currentTimeMillis() + ".png")
                    val out = FileOutputStream(file)
                    resource.compress(
                        Bitmap.CompressFormat.PNG,
                        100,
                        out
                    )
                    out.close()
                    val sourceUri = Uri.Builder()
                        .scheme("file")
                        .appendPath(file.absolutePath)
                        .build()
                    val options = UCrop.Options()
                    options.setHideBottomControls(true)
                    options.setCompressionFormat(Bitmap.CompressFormat.PNG)
                    // Width and height act as both the aspect ratio and the maximum output size;
                    // for example, 720 by 1280 locks a 9:16 box no larger than 720x1280.
                    options.withMaxResultSize(mWidth, mHeight)
                    options.withAspectRatio(mWidth, mHeight)
                    // One allowed-gesture set per UCrop tab: scaling only on the first two, all
                    // gestures on the third.
                    options.setAllowedGestures(
                        UCropActivity.SCALE,
                        UCropActivity.SCALE,
                        UCropActivity.ALL
                    )
                    // The result goes to a separately named PNG in the same cache dir, read back
                    // in onActivityResult through UCrop.getOutput.
                    val destinationUri = Uri.Builder()
                        .scheme("file")
                        .appendPath(HypnosUtil.getCacheDir(this@VideoTrimActivity))
                        .appendPath(String.format(Locale.US, "%s.png", System.currentTimeMillis()))
                        .build()
                    UCrop.of(sourceUri, destinationUri)
                        .withOptions(options)
                        .start(this@VideoTrimActivity)
                    mProgressDialog?.dismiss()
                }
            })
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (data != null) {
            // Only a successful UCrop result is handled; cancellations and other request codes
            // leave this screen open.
            if (resultCode == RESULT_OK && requestCode == UCrop.REQUEST_CROP) {
                val resultUri = UCrop.getOutput(data)
                val offsetX = data.getIntExtra(UCrop.EXTRA_OUTPUT_OFFSET_X, 1)
                val offsetY = data.getIntExtra(UCrop.EXTRA_OUTPUT_OFFSET_Y, 1)
                val cropWidth = data.getIntExtra(UCrop.EXTRA_OUTPUT_IMAGE_WIDTH, 1)
                val cropHeight = data.getIntExtra(UCrop.EXTRA_OUTPUT_IMAGE_HEIGHT, 1)

                val videoWidth = mVideoTrimView.getVideoWidth()
                val videoHeight = mVideoTrimView.getVideoHeight()

                // Normalizes the crop rectangle by the video's size into four corners given as x,y
                // pairs, clockwise from top-left. Example: a 1920x1080 video with offset 480,0 and
                // crop 960x1080 gives 0.25,0.0,0.75,0.0,0.75,1.0,0.25,1.0.
                val positionStr = "${(offsetX.toFloat() / videoWidth)},${(offsetY.toFloat() / videoHeight)},${((offsetX + cropWidth).toFloat() / videoWidth)},${(offsetY.toFloat() / videoHeight)},${((offsetX + cropWidth).toFloat() / videoWidth)},${((offsetY + cropHeight).toFloat() / videoHeight)},${(offsetX.toFloat() / videoWidth)},${((offsetY + cropHeight).toFloat() / videoHeight)}"

                val intent = Intent(this, MediaEditorActivity::class.java)
                intent.putExtra("video_path", mVideoPath)
                intent.putExtra("max_width", mWidth)
                intent.putExtra("max_height", mHeight)
                intent.putExtra("type", 1)
                intent.putExtra("crop_image_path", resultUri?.path)
                intent.putExtra("video_start_pos", positionStr)
                intent.putExtra("speed", mVideoTrimView.getSpeed())
                // A negative trimmer start is clamped to 0 before forwarding; the end position is
                // passed as is.
                intent.putExtra("start_time", if (mVideoTrimView.getStartPosition() < 0) 0 else mVideoTrimView.getStartPosition())
                // transition and filterOptions come from this screen's own launch intent and pass
                // through untouched.
                intent.putExtra("transition", getIntent().getStringExtra("transition"))
                intent.putExtra("filterOptions", getIntent().getStringExtra("filterOptions"))
                intent.putExtra("end_time", mVideoTrimView.getEndPosition())
                startActivity(intent)
                finish()
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Stops the trimmer's playback when the screen is torn down.
        mVideoTrimView.stop()
    }

    override fun onError(message: String?) {

    }

    override fun cancelAction() {

    }

    override fun onTrimStarted() {

    }

    override fun getResult(uri: Uri?) {

    }
}
