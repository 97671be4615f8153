/*
 * Web client with three jobs. When loading finishes it marks the page ready and calls
 * onPageLoaded. It retries main-frame load failures through the shared UrlLoadAction. It also
 * serves shared content URIs requested under view.filesPath.
 */
package app.webview

import android.net.Uri
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import app.loader.UrlLoadAction
import app.state.PendingState

class BridgeWebViewClient(
    private val view: NativeShareWebView,
    private val readyState: PendingState,
    private val callbacks: WebCallbacks,
    private val urlLoadAction: UrlLoadAction
) : WebViewClient() {

    override fun onPageFinished(webView: WebView, url: String?) {
        readyState.done = true
        callbacks.onPageLoaded()
    }

    override fun onReceivedError(webView: WebView, request: WebResourceRequest, error: WebResourceError?) {
        // Subresource errors are ignored; only main-frame failures use up a load from
        // UrlLoadAction's limit.
        if (request.isForMainFrame) urlLoadAction.run()
    }

    override fun shouldInterceptRequest(webView: WebView, request: WebResourceRequest): WebResourceResponse? {
        val path = request.url.encodedPath ?: return null
        if (!path.startsWith(view.filesPath)) return null
        val uri = Uri.parse(Uri.decode(path.substring(view.filesPath.length).substringBefore('/')))
        // No charset is passed; the MIME type and stream come from the resolver.
        return WebResourceResponse(view.resolver.resolveMimeType(uri), null, view.resolver.open(uri))
    }
}
