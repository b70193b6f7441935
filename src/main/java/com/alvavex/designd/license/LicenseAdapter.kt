/*
 * Binds one row per library into the platform's two-line list item: the name goes in the first
 * line, and the licence and url go in the second.
 */
package com.alvavex.designd.license

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView

/**
 * Lists each library with its licence and address.
 */
class LicenseAdapter(private val info: LicenseInfo) : RecyclerView.Adapter<LicenseAdapter.ViewHolder>() {

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val name: TextView = view.findViewById<TextView>(android.R.id.text1)!!
        val license: TextView = view.findViewById<TextView>(android.R.id.text2)!!
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = ViewHolder(
        LayoutInflater.from(parent.context).inflate(android.R.layout.simple_list_item_2, parent, false)
    )

    override fun getItemCount() = info.libraries.size

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val library = info.libraries[position]
        holder.name.text = library.name
        // listOfNotNull drops missing values. A library with only a url shows just the url, one
        // with both shows them on two lines, and one with neither leaves the second line empty.
        holder.license.text = listOfNotNull(library.license, library.url).joinToString("\n")
    }
}
