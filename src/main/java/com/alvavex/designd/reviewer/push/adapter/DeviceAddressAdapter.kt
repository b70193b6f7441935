/*
 * Shows each network interface address of the device as one list row with its host text and the
 * configured listening port, using the layout resource given to the constructor.
 */
package com.alvavex.designd.reviewer.push.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.TextView
import com.alvavex.designd.reviewer.R
import java.net.InterfaceAddress

class DeviceAddressAdapter(
    context: Context,
    objects: List<InterfaceAddress>, layout: Int
) : ArrayAdapter<InterfaceAddress>(context, 0, objects) {
    val layout: Int

    init {
        this.layout = layout
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        // Reuses a recycled row view when the list supplies one, so the layout is inflated only
        // for new rows.
        val view = convertView ?: LayoutInflater.from(context).inflate(layout, parent, false)
        // A null item shows a null host address in the text.
        val address = getItem(position)

        (view!!.findViewById<View>(R.id.address) as TextView).text =
            context.resources.getString(
                R.string.device_address,
                address?.address?.hostAddress,
                context.resources.getInteger(R.integer.reviewer_listening_port)
            )

        return view
    }
}
