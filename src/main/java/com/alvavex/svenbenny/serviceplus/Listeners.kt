package com.alvavex.svenbenny.serviceplus

object Listeners {

    /** The answer of the fulfillment backend to a push id registration. */
    interface RegisterGCMIdListener {
        fun onSuccess()
        fun onFail()
    }
}
