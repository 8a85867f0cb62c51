/*
 * Shows the saved works as a two-column staggered grid fed by HistoryViewModel's LiveData.
 * onCreate points the adapter's click and long-click callbacks back at this activity, subscribes
 * to the list and only then asks the view model to load it. A tap hands the item's fields to the
 * preview screen. A long press confirms, then deletes through the view model, and the empty text
 * follows what is left.
 */
package com.brinotia.hypnos.activity

import android.content.Intent
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.StaggeredGridLayoutManager
import com.brinotia.hypnos.R
import com.brinotia.hypnos.adapter.MainAdapter
import com.brinotia.hypnos.data.InjectorUtils
import com.brinotia.hypnos.entity.TemplateItem
import com.brinotia.hypnos.view.SpacesItemDecoration
import com.brinotia.hypnos.viewmodels.HistoryViewModel

/**
 * 历史作品：已生成的视频，点击预览，长按删除。
 */
class HistoryActivity : AppCompatActivity(), MainAdapter.OnClickListener, MainAdapter.OnLongClickListener {

    private val mAdapter = MainAdapter()
    private lateinit var mViewModel: HistoryViewModel
    /**
     * Shown when an observed list is empty or when deleteItem returns true after a deletion;
     * hidden only by the next non-empty list.
     */
    private lateinit var mEmptyView: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_history)
        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        toolbar.title = "历史"
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        this.mEmptyView = findViewById(R.id.empty_view)
        val recyclerView = findViewById<RecyclerView>(R.id.recycler_view)
        recyclerView.layoutManager = StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL)
        // The spacing is given a span count of 2, matching the two columns of the layout manager
        // above.
        recyclerView.addItemDecoration(SpacesItemDecoration(resources.getDimensionPixelOffset(R.dimen.boxing_media_margin), 2))
        recyclerView.adapter = this.mAdapter
        this.mAdapter.setOnClickListener(this)
        this.mAdapter.setOnLongClick(this)

        // The factory from InjectorUtils supplies the view model's dependencies, and
        // ViewModelProviders keeps the same instance across configuration changes.
        this.mViewModel = ViewModelProviders.of(this, InjectorUtils.provideHistory(this)).get(HistoryViewModel::class.java)
        this.mViewModel.historyLiveData.observe(this, Observer<List<TemplateItem>> { items ->
            this.mAdapter.setEffect(items)
            // Each new list replaces the adapter's data and redraws every cell, so no per-item
            // animation runs.
            this.mAdapter.notifyDataSetChanged()
            this.mEmptyView.visibility = if (items.isEmpty()) View.VISIBLE else View.GONE
        })
        // Loading starts after the observer is attached, so the first answer is seen; the lambda's
        // message shows as a short toast.
        this.mViewModel.getHistorys { message ->
            Toast.makeText(this, message, Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Opens the created video; its url is the history entry's video.
     */
    override fun onClick(effect: TemplateItem) {
        val intent = Intent(this, TemplateVideoPreviewActivity::class.java)
        // Extras go under these key names, which the preview screen must read; for a history entry
        // template_video is the created video.
        intent.putExtra("template_id", effect.id)
        intent.putExtra("template_video", effect.video)
        intent.putExtra("template_width", effect.width)
        intent.putExtra("template_height", effect.height)
        intent.putExtra("template_snap_shot", effect.snapshot)
        intent.putExtra("template_name", effect.name)
        startActivity(intent)
    }

    /**
     * Asks first; the entry is removed from the list once the database row is deleted.
     */
    override fun onLongClick(effect: TemplateItem) {
        AlertDialog.Builder(this)
            .setTitle("删除")
            .setMessage("确定删除这个作品吗？")
            .setNegativeButton("取消", null)
            .setPositiveButton("删除") { _, _ ->
                this.mViewModel.delete(effect.id, {
                    // The adapter drops the item itself; the empty view is shown only when
                    // deleteItem returns true and is otherwise left as it was.
                    if (this.mAdapter.deleteItem(effect.id)) {
                        this.mEmptyView.visibility = View.VISIBLE
                    }
                }, { message ->
                    Toast.makeText(this, message, Toast.LENGTH_SHORT).show()
                })
            }
            .show()
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        if (item?.itemId == android.R.id.home) {
            // The up arrow closes this screen; super still runs for every item.
            finish()
        }
        return super.onOptionsItemSelected(item)
    }
}
