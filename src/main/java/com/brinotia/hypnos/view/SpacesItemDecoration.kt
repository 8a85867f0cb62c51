package com.brinotia.hypnos.view

import android.graphics.Rect
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.StaggeredGridLayoutManager

/**
 * Even gaps for a list of spanCount columns (1 for a single row or column). Each column gives up
 * an equal share of the side gaps, so with space 12 and 3 columns every column is 8px narrower and
 * the outer edges keep the full 12px. Every item keeps space above it, none below.
 */
class SpacesItemDecoration(private val space: Int, private val spanCount: Int) : RecyclerView.ItemDecoration() {

    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        // A staggered grid puts each item in its shorter column, which its LayoutParams name.
        val column = (view.layoutParams as? StaggeredGridLayoutManager.LayoutParams)?.spanIndex
            ?: parent.getChildAdapterPosition(view) % spanCount
        outRect.left = space - column * space / spanCount
        outRect.right = (column + 1) * space / spanCount
        outRect.top = space
        outRect.bottom = 0
    }
}
