/*
 * Hosts a photo editor that previews one cropped image in a GL surface view and lets the user
 * apply a filter, brightness, contrast or saturation changes, stickers and a transition name.
 * onCreate reads the launch extras, sizes the preview to the source aspect ratio, starts the
 * bitmap load and wires the bottom navigation to swap fragments in the media_fragment container.
 * The public setters update the preview and keep the state that complete() later reports.
 * complete() sends an "Image_Editor" broadcast limited to this app's package, carrying the launch
 * extras plus any transition and filter LUT, and then finishes.
 */
package com.brinotia.hypnos.activity

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Bundle
import android.util.TypedValue
import android.view.Menu
import android.view.MenuItem
import android.view.ViewGroup
import android.widget.RelativeLayout

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar

import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.request.target.SimpleTarget
import com.bumptech.glide.request.transition.Transition
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.brinotia.hypnos.R
import com.brinotia.hypnos.entity.FilterInfo
import com.brinotia.hypnos.fragment.ChromaFragment
import com.brinotia.hypnos.fragment.FilterFragment
import com.brinotia.hypnos.fragment.StickerFragment
import com.brinotia.hypnos.fragment.TransitionFragment
import com.brinotia.hypnos.util.FilterType
import com.brinotia.hypnos.util.PhotoEnhance
import com.brinotia.hypnos.view.HSuperImageView
import com.brinotia.hypnos.view.MediaGLSurfaceView


class MediaEditorActivity : AppCompatActivity() {

    /**
     * Shows the image and filter, and is also the parent that sticker views are added to and
     * removed from.
     */
    private lateinit var mImageView : MediaGLSurfaceView;
    private var mPath : String = "";
    private var mTransition : String? = null;
    private var mWidth = 0;
    private var mHeight = 0;
    /**
     * The original bitmap from the async load; every brightness, contrast and saturation call
     * starts from it, so adjustments never compound on earlier output.
     */
    private var mBitmap : Bitmap? = null;
    /**
     * The most recent adjusted bitmap; it is kept only so the next adjustment can recycle it.
     */
    private var mChromalBitmap : Bitmap? = null;
    /**
     * Starts at -1 so that the first sticker gets id 0.
     */
    private var mStickerNumber = -1;
    private var mStickers = mutableListOf<HSuperImageView>();
    private var mFilterInfo : FilterInfo? = null;

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_media_editor);
        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        setSupportActionBar(toolbar);
        if (supportActionBar != null) {
            supportActionBar!!.setDisplayHomeAsUpEnabled(true);
        }

        mImageView = findViewById<MediaGLSurfaceView>(R.id.media_resource_image);

        // The crop path extra is required; the !! throws if it is missing.
        mPath = intent.getStringExtra("crop_image_path")!!;
        // Both sizes default to 1, so missing extras give a square preview.
        mWidth = intent.getIntExtra("max_width", 1);
        mHeight = intent.getIntExtra("max_height", 1);
        mTransition = intent.getStringExtra("transition");
        val filterOptions = intent.getStringExtra("filterOptions");

        val screenWidth : Int;
        // Landscape sources use the full screen width, while portrait and square sources leave
        // 160dp free. For example, at 1080px wide and density 3, a 720x1280 source gets 1080 - 480
        // = 600px width and 600 * 1280/720 = 1066px height.
        if (mWidth > mHeight) {
            screenWidth = resources.displayMetrics.widthPixels;
        } else {
            screenWidth = resources.displayMetrics.widthPixels -
                    TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 160f, resources.displayMetrics).toInt();
        }
        val params = mImageView.layoutParams as RelativeLayout.LayoutParams;
        params.width = screenWidth;
        // Height follows the source aspect ratio at the chosen width.
        params.height = (screenWidth * (mHeight.toFloat() / mWidth.toFloat())).toInt();
        params.addRule(RelativeLayout.CENTER_HORIZONTAL);

        // With an empty path nothing loads and mBitmap stays null, so the adjustment setters do
        // nothing.
        if (mPath.isNotEmpty()) {
            setBitmap();
        }

        // The first fragment is created without the filter options that the filter tab passes
        // later.
        supportFragmentManager
            .beginTransaction()
            .replace(R.id.media_fragment, FilterFragment())
            .commitAllowingStateLoss();

        val menuView = findViewById<BottomNavigationView>(R.id.navigation);
        // The transition tab is removed only when no transition was passed at launch.
        if (mTransition == null || mTransition!!.isEmpty()) {
            menuView.menu.removeItem(R.id.transition);
        }
        menuView.setOnNavigationItemSelectedListener(object : BottomNavigationView.OnNavigationItemSelectedListener {
            override fun onNavigationItemSelected(item: MenuItem): Boolean {
                when(item.itemId) {
                    R.id.filter -> {
                        // Reselecting the filter tab needs the filterOptions extra; the !! throws
                        // if it was not passed.
                        supportFragmentManager.beginTransaction()
                            .replace(R.id.media_fragment, FilterFragment.newInstance(filterOptions!!))
                            .commitAllowingStateLoss();
                    }
                    R.id.transition -> {
                        if (mTransition != null) {
                            supportFragmentManager.beginTransaction()
                                .replace(R.id.media_fragment, TransitionFragment.newInstance(mTransition!!))
                                .commitAllowingStateLoss();
                        }
                    }
                    R.id.sticker -> {
                        supportFragmentManager.beginTransaction()
                            .replace(R.id.media_fragment, StickerFragment())
                            .commitAllowingStateLoss();
                    }
                    R.id.chroma -> {
                        supportFragmentManager.beginTransaction()
                            .replace(R.id.media_fragment, ChromaFragment())
                            .commitAllowingStateLoss();
                    }
                }
                return true;
            }
        });
    }

    private fun setBitmap() {
        // centerCrop and the 1000 microsecond frame time apply to the load; the frame time selects
        // a frame when the path points to a video.
        val options = RequestOptions()
            .centerCrop()
            .placeholder(R.drawable.bg_default)
            .frame(1000);

        Glide.with(this)
            .asBitmap()
            .load(mPath)
            .apply(options)
            .into(object : SimpleTarget<Bitmap>() {
                // mBitmap is set only after the load delivers a result, so adjustments made before
                // then are ignored.
                override fun onResourceReady(resource: Bitmap, transition: Transition<in Bitmap>?) {
                    mImageView.setImage(resource);
                    mBitmap = resource;
                }
            });
    }

    /**
     * 设置图像转换效果资源路径
     */
    public fun setTransition(transition : String) {
        mTransition = transition;
    }

    /**
     * 设置图像滤镜
     */
    public fun setFilter(filter: FilterInfo) {
        // A failure to open or decode the asset is only printed, and mFilterInfo keeps its
        // previous value.
        try {
            var bitmap : Bitmap? = null;
            // NORMAL passes a null bitmap; every other type decodes the asset named by filterName.
            if (filter.type != FilterType.NORMAL) {
                bitmap = assets.open(filter.filterName).use { BitmapFactory.decodeStream(it) };
            }
            mImageView.setFilter(bitmap, filter.type);
            mFilterInfo = filter;
        } catch (exception: Exception) {
            exception.printStackTrace();
        }
    }

    /**
     * 设置贴纸图片
     */
    public fun setSticker(sticker: Int) {
        // Each new sticker gets the next id: 0, 1, 2 and so on.
        mStickerNumber ++;
        val bitmap = BitmapFactory.decodeResource(resources, sticker);
        val superImageView = HSuperImageView(this, mStickerNumber);
        superImageView.setOnStickerListener(object : HSuperImageView.OnStickerListener {
            override fun onStickerModeChanged(id: Int, mode: Int, view: HSuperImageView) {
                when (mode) {
                    // remove the sticker
                    1 -> {
                        mImageView.removeView(view);
                        // Removing the view from mStickers stops hideStickerEditMode from touching
                        // a view that is no longer shown.
                        mStickers.remove(view);
                    }

                    // make this sticker the only one in edit mode
                    2 -> {
                        hideStickerEditMode();
                        view.setStickEditMode(true);
                    }
                }
            }
        });
        // Uses the preview's current size, which is 0 before layout.
        superImageView.init(bitmap, mImageView.width, mImageView.height);
        // Clearing edit mode on the existing stickers first leaves the new sticker as the only one
        // in edit mode.
        hideStickerEditMode();
        superImageView.setStickEditMode(true);
        mStickers.add(superImageView);
        mImageView.addView(superImageView, ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        ));
    }

    /**
     * Turns edit mode off and redraws every tracked sticker.
     */
    private fun hideStickerEditMode() {
        for (sticker in mStickers) {
            sticker.setStickEditMode(false)
            sticker.invalidate();
        }
    }

    /**
     * 设置亮度
     */
    public fun setBrightness(value: Int) {
        // Sets the shared brightness value on PhotoEnhance and processes the original bitmap. The
        // result is shown, and the previous adjusted bitmap is recycled only after the new one
        // replaces it in the view.
        if (mBitmap != null) {
            PhotoEnhance.brightness = value;
            val bitmap = PhotoEnhance.handleImage(mBitmap!!, PhotoEnhance.Enhance.BRIGHTNESS);
            mImageView.setImage(bitmap);
            if (mChromalBitmap != null) {
                mChromalBitmap!!.recycle();
            }
            mChromalBitmap = bitmap;
        }
    }

    /**
     * 设置对比度
     */
    public fun setContrast(value: Int) {
        // Works the same way as setBrightness, using the contrast value and the CONTRAST kind.
        if (mBitmap != null) {
            PhotoEnhance.contrast = value;
            val bitmap = PhotoEnhance.handleImage(mBitmap!!, PhotoEnhance.Enhance.CONTRAST);
            mImageView.setImage(bitmap);
            if (mChromalBitmap != null) {
                mChromalBitmap!!.recycle();
            }
            mChromalBitmap = bitmap;
        }
    }

    /**
     * 设置饱和度
     */
    public fun setSaturation(value: Int) {
        // Works the same way as setBrightness, using the saturation value and the SATURATION kind.
        if (mBitmap != null) {
            PhotoEnhance.saturation = value;
            val bitmap = PhotoEnhance.handleImage(mBitmap!!, PhotoEnhance.Enhance.SATURATION);
            mImageView.setImage(bitmap);
            if (mChromalBitmap != null) {
                mChromalBitmap!!.recycle();
            }
            mChromalBitmap = bitmap;
        }
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.menu_editor_media, menu);
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * "done" reports the edits and closes the editor, while home just closes it with no broadcast;
     * both cases still reach the superclass.
     */
    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        when(item?.itemId) {
            R.id.done -> {
                complete();
            }
            android.R.id.home -> {
                finish();
            }
        }
        return super.onOptionsItemSelected(item);
    }

    /***
     * 编辑完成处理事件
     */
    private fun complete() {
        // The setPackage call keeps the broadcast inside this app, where MediaSelectActivity's
        // receiver turns it into an activity result.
        val intent = Intent();
        intent.action = "Image_Editor";
        intent.setPackage(packageName);
        var path = getIntent().getStringExtra("video_path");
        // For an image edit with no video path, the crop path is sent as "video_path".
        if (path == null || path.isEmpty()) {
            path = getIntent().getStringExtra("crop_image_path");
        }
        intent.putExtra("video_path", path);
        intent.putExtra("type", getIntent().getIntExtra("type", -1));
        intent.putExtra("video_start_pos", getIntent().getStringExtra("video_start_pos"));
        intent.putExtra("crop_image_path", getIntent().getStringExtra("crop_image_path"));
        intent.putExtra("speed", getIntent().getFloatExtra("speed", 1.0f));
        intent.putExtra("start_time", getIntent().getIntExtra("start_time", 0));
        intent.putExtra("end_time", getIntent().getIntExtra("end_time", 0));

        // A null or empty transition is left out, so the receiver reads null for it.
        if (mTransition != null && mTransition!!.isNotEmpty()) {
            intent.putExtra("transition", mTransition);
        }
        if (mFilterInfo != null) {
            // filter_lut is sent only after setFilter has succeeded at least once.
            intent.putExtra("filter_lut", mFilterInfo!!.filterLut);
        }
        sendBroadcast(intent);
        finish();
    }

}
