/*
 * Runnable that loads a fixed URL a limited number of times. It sets reloadStarted before each
 * load so that LoadTimeoutTask skips its own reload.
 */
package app.loader

import android.webkit.WebView
import app.state.PendingState

class UrlLoadAction(
    private val url: String,
    private val reloadStarted: PendingState,
    private val webView: WebView,
    private var maxLoads: Int
) : Runnable {

    override fun run() {
        // This is a post-decrement, so with maxLoads 2 the first two runs load and every later run
        // returns.
        if (maxLoads-- <= 0) return
        reloadStarted.done = true
        webView.loadUrl(url)
    }
}
