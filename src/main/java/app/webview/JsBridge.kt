/*
 * Runs JavaScript through View.post, so evaluateJs can be called off the UI thread; the callback
 * receives the result.
 */
package app.webview

import android.webkit.ValueCallback
import android.webkit.WebView

class JsBridge(resolver: UriResolver, private val webView: WebView, config: ShareConfig) {

    fun evaluateJs(js: String, callback: ValueCallback<String>?) {
        webView.post { webView.evaluateJavascript(js, callback) }
    }
}
