/*
 * Holds an event's id, optional session token and type, and clearMibCount flag.
 */
package com.alvavex.designd.reviewer.util

class AppEvent (internal var id: Int, internal var sessionToken: String?, internal var type: String?, internal  var clearMibCount: Boolean)
