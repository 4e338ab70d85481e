/*
 * A list under a title (the view's android:text): a horizontal list by default; configure makes
 * it a grid or a list and may give it its adapter.
 */
package com.sollario.readerui.widget

import android.content.Context
import android.util.AttributeSet
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

class PSTitledContentRecycler(context: Context, attrs: AttributeSet?) : LinearLayout(context, attrs) {

    val titleView = TextView(context)
    @JvmField
    var mRecyclerView: RecyclerView? = RecyclerView(context)

    var layoutManager: RecyclerView.LayoutManager?
        get() = mRecyclerView?.layoutManager
        set(value) { mRecyclerView?.layoutManager = value }

    var adapter: RecyclerView.Adapter<*>?
        get() = mRecyclerView?.adapter
        set(value) { mRecyclerView?.adapter = value }

    init {
        orientation = VERTICAL
        val a = context.obtainStyledAttributes(attrs, intArrayOf(android.R.attr.text))
        titleView.text = a.getText(0)
        a.recycle()
        titleView.visibility = if (titleView.text.isNullOrEmpty()) GONE else VISIBLE
        addView(titleView, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
        addView(mRecyclerView, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
        layoutManager = LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false)
    }

    /** A two-column grid or a horizontal list; a given adapter is set too. */
    fun configure(context: Context?, grid: Boolean, adapter: RecyclerView.Adapter<*>?) {
        val ctx = context ?: this.context
        layoutManager = if (grid) GridLayoutManager(ctx, 2) else LinearLayoutManager(ctx, LinearLayoutManager.HORIZONTAL, false)
        if (adapter != null) this.adapter = adapter
    }
}
