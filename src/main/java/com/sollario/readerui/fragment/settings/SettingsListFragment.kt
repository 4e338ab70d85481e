/*
 * Base of the settings screens: a list of rows bound through SettingViewHolder (title,
 * description, a switch for on/off settings, an arrow for rows that open another screen, a value
 * on the right). A tap runs the row's action; the rows are built again after it, so they show what
 * is stored.
 */
package com.sollario.readerui.fragment.settings

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.sollario.reader_sdk.fragment.BaseFragment
import com.sollario.readerui.component.viewholder.SettingViewHolder
import com.spreedinc.providers.digitalfirstmedia.dailylocalnews.R

abstract class SettingsListFragment : BaseFragment() {

    class Row(
        val title: String,
        val description: String? = null,
        val checked: Boolean? = null,
        val opensScreen: Boolean = false,
        val value: String? = null,
        val onClick: () -> Unit
    )

    var rows: List<Row> = emptyList()
        private set
    private var list: RecyclerView? = null

    override fun getLayout(): Int = R.layout.ps_fragment_settings

    override fun setupViews(rootView: View?) {
        list = rootView?.findViewById(R.id.ps_settings_list)
        list?.layoutManager = LinearLayoutManager(context)
        list?.adapter = RowAdapter()
    }

    override fun loadContent() = refresh()

    override fun doOnPostResume(isFirstAttachment: Boolean) {
        if (!isFirstAttachment) refresh()
    }

    protected abstract fun createRows(): List<Row>

    fun refresh() {
        rows = createRows()
        list?.adapter?.notifyDataSetChanged()
    }

    private inner class RowAdapter : RecyclerView.Adapter<SettingViewHolder>() {
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = SettingViewHolder(
            LayoutInflater.from(parent.context).inflate(R.layout.ps_item_setting, parent, false), null
        )

        override fun getItemCount(): Int = rows.size

        override fun onBindViewHolder(holder: SettingViewHolder, position: Int) {
            val row = rows[position]
            holder.title?.text = row.title
            holder.description?.text = row.description
            holder.description?.visibility = if (row.description == null) View.GONE else View.VISIBLE
            holder.toggleSwitch?.visibility = if (row.checked == null) View.GONE else View.VISIBLE
            holder.toggleSwitch?.isChecked = row.checked == true
            holder.nextIcon?.visibility = if (row.opensScreen) View.VISIBLE else View.GONE
            holder.customText?.text = row.value
            holder.itemView.setOnClickListener {
                row.onClick()
                refresh()
            }
        }
    }
}
