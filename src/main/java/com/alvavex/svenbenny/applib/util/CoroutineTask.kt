/*
 * Runs an AsyncTask-style lifecycle on coroutines: execute calls onPreExecute on the main
 * dispatcher, runs doInBackground on the Default dispatcher through async, then hands the awaited
 * result to onPostExecute back on main. publishProgress likewise moves onProgressUpdate onto main.
 * Both scopes are made once per instance, so after cancel has cancelled them, anything later
 * launched in them is cancelled at once.
 */
package com.alvavex.svenbenny.applib.util

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

abstract class CoroutineTask<Params, Progress, Result> {

    private var result: Result?=null
    private val uiScope = CoroutineScope(Dispatchers. Main )
    private val backgroundScope = CoroutineScope(Dispatchers. Default )

    abstract fun doInBackground(vararg params: Params): Result

    abstract fun onPreExecute()

    open fun onProgressUpdate(value:Progress?){}

    abstract fun onPostExecute(result: Result?)

    open fun onCancelled(){}

    fun cancel(hasToCancel:Boolean){
        if(hasToCancel){
            uiScope.cancel("coroutine cancelled by user")
            backgroundScope.cancel("coroutine cancelled by user")
            // A fresh main scope is used because uiScope was just cancelled and would not start
            // this block; onPostExecute sees null before onCancelled runs.
            CoroutineScope(Dispatchers.Main).launch {
                onPostExecute(null)
                onCancelled()
            }
        }
    }

    fun execute(vararg params: Params){
        uiScope.launch {
            // Update UI first
            uiScope.launch {
                onPreExecute()
                // Run async background work
                val result = backgroundScope.async {
                    doInBackground(*params)
                }
                uiScope.launch {
                    onPostExecute(result.await())
                }
            }
        }
    }

    fun publishProgress(value: Progress){
        uiScope.launch {
            onProgressUpdate(value)
        }
    }
}
