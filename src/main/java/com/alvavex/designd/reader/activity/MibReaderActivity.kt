package com.alvavex.designd.reader.activity

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.alvavex.designd.reviewer.R
import java.lang.ref.WeakReference

/**
 * The issue reader: shows the verticals of the extracted MIB issue folder it is given.
 */
class MibReaderActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        instance = WeakReference(this)
        setContentView(R.layout.activity_mib_reader)
    }

    override fun onDestroy() {
        if (instance?.get() === this) instance = null
        super.onDestroy()
    }

    companion object {
        const val EXTRA_PATH = "issue_path"

        private var instance: WeakReference<MibReaderActivity>? = null

        /** The open issue reader, or null. */
        @JvmStatic
        fun getInstance(): MibReaderActivity? = instance?.get()
    }
}
