/*
 * Keeps the selection as a set of issue paths and marks a row activated while its path is in that
 * set. A tap checks only whether the set is empty to choose between opening and toggling. toggle
 * flips one path, redraws that row and reports the new count. getSelectedItems filters data, so
 * selected issues come back in list order.
 */
package com.alvavex.designd.library.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.alvavex.designd.library.model.LocalIssueModel
import com.alvavex.designd.reviewer.R

/**
 * Rows of the issues list. A tap opens the issue; a long press selects it and, while anything is
 * selected, a tap toggles the selection. Every change of the selection is reported with the
 * number of selected rows.
 */
class LocalIssueAdapter(
    items: List<LocalIssueModel>?,
    private val onClick: (view: View, issue: LocalIssueModel) -> Unit,
    private val onSelectionChanged: (view: View?, position: Int, count: Int) -> Unit,
    private val onLongClick: (view: View, position: Int, count: Int) -> Unit
) : RecyclerView.Adapter<LocalIssueAdapter.ViewHolder>() {

    val data: MutableList<LocalIssueModel> = items.orEmpty().toMutableList()
    /**
     * Keyed by path rather than position, so a selection survives reordering of data. Rows sharing
     * a path, including two null paths, are selected and deselected together.
     */
    private val selected = mutableSetOf<String?>()

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val name: TextView = view.findViewById<TextView>(R.id.issue_name)!!
        val description: TextView = view.findViewById<TextView>(R.id.issue_description)!!
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.local_issue_item, parent, false))

    override fun getItemCount() = data.size

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val issue = data[position]
        holder.name.text = issue.name
        holder.description.text = issue.description
        holder.itemView.isActivated = issue.path in selected
        holder.itemView.setOnClickListener {
            // adapterPosition is read when the click happens, not captured at bind time. It is
            // negative while the row is being removed or rebound, so such clicks are ignored.
            val index = holder.adapterPosition
            if (index < 0) return@setOnClickListener
            if (selected.isEmpty()) onClick(it, data[index]) else toggle(it, index)
        }
        holder.itemView.setOnLongClickListener {
            val index = holder.adapterPosition
            if (index >= 0) {
                toggle(it, index)
                // The count is taken after the toggle. For example, a long press on the only
                // selected row reports 0.
                onLongClick(it, index, getSelectedItems().size)
            }
            // Returning true consumes the long press, so no click is delivered for it.
            true
        }
    }

    private fun toggle(view: View, position: Int) {
        val path = data[position].path
        if (!selected.remove(path)) selected.add(path)
        notifyItemChanged(position)
        onSelectionChanged(view, position, getSelectedItems().size)
    }

    fun getSelectedItems(): List<LocalIssueModel> = data.filter { it.path in selected }

    fun selectAll() {
        data.forEach { selected.add(it.path) }
        notifyDataSetChanged()
        onSelectionChanged(null, -1, getSelectedItems().size)
    }

    /** Clears the selection without reporting it: the caller is ending the selection. */
    fun deselectAll() {
        selected.clear()
        notifyDataSetChanged()
    }
}
