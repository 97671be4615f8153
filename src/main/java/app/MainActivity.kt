/*
 * Hosts a NativeShareWebView as the whole screen and acts as its WebCallbacks. When a page
 * finishes loading, the launching intent is handed to handleShareIntent. File chooser results from
 * a started activity are passed back to the callback the page is waiting on.
 */
package app

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.webkit.ValueCallback
import app.webview.NativeShareWebView
import app.webview.ShareConfig
import app.webview.WebCallbacks

class MainActivity : Activity(), WebCallbacks {

    lateinit var view: NativeShareWebView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        view = NativeShareWebView(this, ShareConfig(), this)
        setContentView(view)
    }

    override fun onPageLoaded() = view.handleShareIntent(intent)

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Only a RESULT_OK reply carrying a data URI delivers a one-element array; a cancel or a
        // missing URI delivers null.
        @Suppress("UNCHECKED_CAST")
        (view.fileChooserCallback as ValueCallback<Any?>?)
            ?.onReceiveValue(data?.data?.takeIf { resultCode == RESULT_OK }?.let { arrayOf(it) })
        // Clearing the callback makes any repeated result a no-op, so the page is answered once
        // per chooser.
        view.fileChooserCallback = null
    }
}
