package com.alvavex.designd.license

/**
 * The content of assets/license_info.json, read by Gson: the libraries the app ships and their
 * licences.
 */
class LicenseInfo(val libraries: List<Library> = emptyList()) {
    class Library(val name: String? = null, val license: String? = null, val url: String? = null)
}
