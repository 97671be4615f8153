/*
 * Hosts a JavaScript-enabled page and pushes native data into it. Construction configures
 * settings, installs a chrome client, a page client and a bridge exposed as `app`, schedules a
 * delayed load check, then starts the load. Shared URIs from an Intent become virtual file paths
 * passed to the page's appReceivedShare, and billing purchases become a JS array passed to
 * processPendingPurchases. Both pushes go through the bridge's evaluateJs and poll until the page
 * defines its receiver, so they can be sent before the page is ready.
 */
package app.webview

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.webkit.MimeTypeMap
import android.webkit.ValueCallback
import android.webkit.WebSettings
import android.webkit.WebView
import app.loader.UrlLoadAction
import app.state.PendingState
import app.tasks.LoadTimeoutTask
import com.android.billingclient.api.Purchase
import java.util.UUID

@SuppressLint("SetJavaScriptEnabled")
class NativeShareWebView(
    context: Activity,
    config: ShareConfig,
    callbacks: WebCallbacks
) : WebView(context) {

    /**
     * Staging uses this to fill in a missing display name or MIME type; the bridge receives the
     * instance held at construction, so assigning a new resolver later does not reach the bridge.
     */
    var resolver: UriResolver = ContextUriResolver(context)

    val filesPath = "/watermarkly_native_files/"
    val thumbsPath = "/watermarkly_native_thumbs/"
    var fileChooserCallback: ValueCallback<*>? = null
    private var delayMs = 300
    val jsApi = JsBridge(resolver, this, config)
    private val mainHandler = Handler(Looper.getMainLooper())

    init {
        WebView.setWebContentsDebuggingEnabled(false)
        this.settings.apply {
            cacheMode = WebSettings.LOAD_DEFAULT
            setSupportZoom(false)
            builtInZoomControls = false
            javaScriptEnabled = true
            javaScriptCanOpenWindowsAutomatically = false
            setSupportMultipleWindows(false)
            domStorageEnabled = true
            databaseEnabled = true
            allowFileAccess = true
            allowContentAccess = true
        }
        webChromeClient = BridgeChromeClient(this, context)
        // These flags are handed to the page client, the load action and the delayed task, so the
        // task can see what happened to the load before it acts.
        val readyState = PendingState()
        val reloadStarted = PendingState()
        val urlLoadAction = UrlLoadAction("https://4pda.to", reloadStarted, this, 2)
        webViewClient = BridgeWebViewClient(this, readyState, callbacks, urlLoadAction)
        // Registered before loadUrl so the interface is present on the first page.
        addJavascriptInterface(jsApi, "app")
        // Check on the page load state after 10 seconds
        mainHandler.postDelayed(
            LoadTimeoutTask(this, readyState, reloadStarted, urlLoadAction, 2),
            10000L
        )
        loadUrl("https://4pda.to")
    }

    // Maps shared URIs to virtual file paths and returns them as a JS array literal
    fun stageUrisAsJson(uris: List<SharedUri?>?): String {
        // A null list stages to an empty JS array.
        if (uris == null) {
            return "[]"
        }
        val sb = StringBuilder("[")
        val mime: MimeTypeMap = MimeTypeMap.getSingleton()
        // Null entries and entries whose staging throws are dropped by mapNotNull and getOrNull,
        // so the result can be shorter than the input.
        val paths = uris.mapNotNull { i: SharedUri? ->
            if (i == null) {
                return@mapNotNull null
            }
            val uri: Uri = i.uri
            runCatching {
                val encodedUri: String = Uri.encode(uri.toString())
                val name: String? = i.name ?: resolver.displayName(uri)
                // A name containing a dot is kept as is; otherwise a random UUID is used, with an
                // extension from the MIME type when one exists (image/jpeg gives .jpg) and no
                // extension when none does.
                if (name != null && name.contains(".")) {
                    // Escaped so the name stays inside its JS string literal
                    val safeName = name.replace("\\", "\\\\").replace("\"", "\\\"")
                    return@runCatching filesPath + encodedUri + "/" + safeName
                } else {
                    val mimeType: String? = i.mimeType ?: resolver.resolveMimeType(uri)
                    val ext: String? = mime.getExtensionFromMimeType(mimeType)
                    return@runCatching filesPath + encodedUri + "/" + UUID.randomUUID().toString() + (ext?.let { "." + it } ?: "")
                }
            }.getOrNull()
        }
        // Each path is wrapped in double quotes and joined by commas, so two files give
        // ["/…/a.jpg","/…/b.png"].
        return sb.append(paths.joinToString(",") { "\"" + it + "\"" })
            .append(']').toString()
    }

    fun handleShareIntent(intent: Intent?) {
        var initialUris: List<Uri>? = null
        if (intent != null) {
            val clipData = intent.clipData
            val uriFromIntent = intent.data
            // ClipData wins over the Intent's data URI, and clip items without a URI are skipped.
            if (clipData != null) {
                initialUris = ArrayList<Uri>()
                for (i in 0..<clipData.itemCount) {
                    val item = clipData.getItemAt(i)
                    item.uri?.let { (initialUris as ArrayList<Uri>).add(it) }
                }
            } else if (uriFromIntent != null) {
                initialUris = listOf(uriFromIntent)
            }
        }
        var initialSharedUris: ArrayList<SharedUri?>? = null
        if (initialUris != null) {
            initialSharedUris = ArrayList<SharedUri?>(initialUris.size)
            for (uri in initialUris) {
                // Name and MIME type are left null so staging resolves them.
                initialSharedUris.add(SharedUri(uri, null, null))
            }
        }
        val jsonUris = stageUrisAsJson(initialSharedUris)
        // If the receiver is not defined yet, the script checks every 100 ms, delivers once, then
        // stops the timer.
        val jsCode =
            "if (window.appReceivedShare) window.appReceivedShare(" + jsonUris + ", true); else {" +
                    "    const interval1 = setInterval(function() {" +
                    "       if (!window.appReceivedShare) return;" +
                    "       window.appReceivedShare(" + jsonUris + ", true);" +
                    "       clearInterval(interval1);" +
                    "}, 100); }"
        jsApi.evaluateJs(jsCode, null)
    }

    fun pushPurchasesToJs(purchases: List<Purchase>) {
        val jsonBuilder = StringBuilder().append("(function() { const products = [")
        for (p in purchases) {
            jsonBuilder.append("{")
                .append("purchaseState:").append(p.purchaseState).append(",")
                .append("acknowledged:").append(p.isAcknowledged)
                .append(",")
                .append("quantity:").append(p.quantity).append(",")
                .append("purchaseTime:").append(p.purchaseTime).append(",")
                .append("purchaseToken:'").append(p.purchaseToken).append("',")
                .append("orderId:'").append(p.orderId).append("',")
                .append("skus:[")
            for (sku in p.products) {
                jsonBuilder.append("'").append(sku).append("',")
            }
            jsonBuilder.append("],")
                .append("packageName:'").append(p.packageName).append("'")
                .append("},\n")
        }
        // The function wrapper keeps products and intentId local, so repeated pushes do not clash
        // over const names; polling runs every 50 ms until processPendingPurchases exists.
        jsonBuilder.append("]; ")
            .append("if (window.processPendingPurchases) window.processPendingPurchases(products); ")
            .append("else {")
            .append("const intervalId = setInterval(function() {")
            .append("if (window.processPendingPurchases) {")
            .append("clearInterval(intervalId); window.processPendingPurchases(products);")
            .append("} ")
            .append("}, 50) }})()")
        jsApi.evaluateJs(jsonBuilder.toString(), null)
    }
}
