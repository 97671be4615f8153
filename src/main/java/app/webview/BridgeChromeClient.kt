/*
 * Forwards the page's file chooser requests to a system activity. The callback is parked on the
 * view and the chooser intent is started with request code 1. MainActivity later answers that
 * callback and clears it.
 */
package app.webview

import android.app.Activity
import android.net.Uri
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebView

class BridgeChromeClient(
    private val view: NativeShareWebView,
    private val activity: Activity
) : WebChromeClient() {

    override fun onShowFileChooser(
        webView: WebView,
        filePathCallback: ValueCallback<Array<Uri>>,
        fileChooserParams: FileChooserParams
    ): Boolean {
        view.fileChooserCallback = filePathCallback
        activity.startActivityForResult(fileChooserParams.createIntent(), 1)
        // Returning true tells WebView that the callback will be invoked, so it must be answered
        // eventually.
        return true
    }
}
