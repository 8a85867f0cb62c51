/*
 * Builds the home screen: a ViewPager with one tab per topic, filled from DesignmapViewModel's
 * LiveData. onCreate attaches the observer before the first load, so the answer is not missed, and
 * then asks for storage permissions. Callers of requestTemplate may pass their own
 * SwipeRefreshLayout. It is kept in a field, so either the observer or the error callback can stop
 * its spinner.
 */
package com.brinotia.hypnos.activity

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import androidx.viewpager.widget.ViewPager
import com.brinotia.hypnos.R
import com.brinotia.hypnos.adapter.MainPagerAdapter
import com.brinotia.hypnos.data.InjectorUtils
import com.brinotia.hypnos.entity.DesignmapTopic
import com.brinotia.hypnos.viewmodels.DesignmapViewModel
import com.google.android.material.tabs.TabLayout

/**
 * 首页：一个话题一页，每页是该话题的模板。
 */
class MainActivity : AppCompatActivity() {

    private lateinit var mViewModel: DesignmapViewModel
    private lateinit var mPagerAdapter: MainPagerAdapter
    /**
     * The spinner of the page that asked for a refresh; stopped when the answer or the error comes.
     */
    private var mSwipeRefreshLayout: SwipeRefreshLayout? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        setSupportActionBar(toolbar)

        // The activity's fragment manager owns the page fragments, so they live with this
        // activity.
        this.mPagerAdapter = MainPagerAdapter(supportFragmentManager)
        val viewPager = findViewById<ViewPager>(R.id.view_pager)
        viewPager.adapter = this.mPagerAdapter
        // The tab strip takes its labels and count from the pager adapter.
        findViewById<TabLayout>(R.id.tab_layout).setupWithViewPager(viewPager)

        val factory = InjectorUtils.provideDesignmap(this)
        this.mViewModel = ViewModelProviders.of(this, factory).get(DesignmapViewModel::class.java)
        // The topics come sorted by the view model; each one becomes a tab.
        this.mViewModel.responseLiveData.observe(this, Observer<List<DesignmapTopic>> { topics ->
            this.mSwipeRefreshLayout?.isRefreshing = false
            this.mPagerAdapter.setData(topics)
        })
        // With null the first load shows no pull-to-refresh spinner.
        this.requestTemplate(null)
        this.requestStoragePermissions()
    }

    /**
     * Asks the server for the templates again; an error message shows as a toast.
     */
    fun requestTemplate(swipeRefreshLayout: SwipeRefreshLayout?) {
        // Only the latest caller's layout is kept, so a new request replaces it and an earlier
        // spinner is no longer stopped here.
        this.mSwipeRefreshLayout = swipeRefreshLayout
        this.mViewModel.getDesignmap { message ->
            this.mSwipeRefreshLayout?.isRefreshing = false
            Toast.makeText(this, message, Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * The media grid reads the pictures and videos, and the preview saves the created video.
     */
    private fun requestStoragePermissions() {
        val permissions = arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        // Only permissions not yet granted are asked for; when both are granted no dialog appears.
        val denied = permissions.filter { ContextCompat.checkSelfPermission(this, it) != PackageManager.PERMISSION_GRANTED }
        if (denied.isNotEmpty()) {
            // The request code identifies this request in the activity's permission result
            // callback.
            ActivityCompat.requestPermissions(this, denied.toTypedArray(), REQUEST_PERMISSIONS)
        }
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.menu_main, menu)
        // Returning true lets the inflated menu show.
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        if (item?.itemId == R.id.history) {
            // Opens the saved works; super still handles every item afterwards.
            startActivity(Intent(this, HistoryActivity::class.java))
        }
        return super.onOptionsItemSelected(item)
    }

    companion object {
        private const val REQUEST_PERMISSIONS = 1000
    }
}
