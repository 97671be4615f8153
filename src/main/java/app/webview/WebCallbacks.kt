/*
 * Invoked by BridgeWebViewClient from onPageFinished, after the page is marked ready.
 */
package app.webview

interface WebCallbacks {
    fun onPageLoaded()
}
