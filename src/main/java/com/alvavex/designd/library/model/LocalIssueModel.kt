package com.alvavex.designd.library.model

import java.io.File
import java.util.Date

/**
 * One row of the issues list: an extracted push folder "<timestamp>_<name>" of the library.
 */
data class LocalIssueModel(
    val path: String?,
    val name: String?,
    val description: String?,
    val date: String,
    val type: String?
) {
    companion object {
        /**
         * Reads an extracted folder; its type is the content of content_type.txt, "mib" without
         * it. Layout type 1 describes the row by its type, 2 by its date. Null for anything but a
         * non-empty folder.
         */
        fun modelFromPath(dir: File, noTitle: String, layoutType: Int): LocalIssueModel? {
            if (!dir.isDirectory || dir.list().isNullOrEmpty()) return null
            val typeFile = File(dir, "content_type.txt")
            val type = if (typeFile.exists()) typeFile.readText() else "mib"
            val name = dir.name.substringAfter('_').ifBlank { noTitle }
            val date = Date(dir.lastModified()).toString()
            return LocalIssueModel(dir.path, name, if (layoutType == 2) date else type, date, type)
        }
    }
}
