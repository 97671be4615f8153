/*
 * Robolectric tests that drive MainActivity's web view through its shadow. They cover bounded
 * reloads, shared files served to the page, one-shot file chooser answers and purchases passed to
 * JavaScript. idle advances the main looper clock so that postDelayed timeout checks fire.
 */
package app

import android.app.Activity
import android.content.ClipData
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import com.android.billingclient.api.Purchase
import java.io.File
import java.lang.reflect.Proxy
import java.time.Duration
import org.json.JSONArray
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    private val page = "https://4pda.to"

    private fun start(intent: Intent? = null) =
        Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()

    /**
     * Runs every main-looper task due within the given time; for example, idle(10) lets exactly
     * one 10 s timeout check run.
     */
    private fun idle(seconds: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))

    /**
     * Proxy request whose getUrl returns page plus path and whose other methods return true, so
     * isForMainFrame is true; only getUrl and boolean getters may be called on it.
     */
    private fun request(path: String) = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(WebResourceRequest::class.java)) { _, m, _ ->
        if (m.name == "getUrl") Uri.parse(page + path) else true
    } as WebResourceRequest

    @Test
    fun pageLoadsWithBridgeAndIsReloadedTwiceAtMost() {
        val view = start().view
        val web = shadowOf(view)
        assertEquals(page, web.lastLoadedUrl)
        assertSame(view.jsApi, web.getJavascriptInterface("app"))
        // The first run errors, so the page is reloaded. The second run's timer sees reloadStarted
        // set, skips the reload and clears the flag. The third run's timer reloads. The fourth run
        // errors after the counter is spent, so "-" remains.
        val loads = (1..4).map {
            view.loadUrl("-")
            // it % 3 == 1 selects runs 1 and 4 for errors; runs 2 and 3 wait for one timer each.
            if (it % 3 == 1) web.webViewClient.onReceivedError(view, request("/"), null) else idle(10)
            web.lastLoadedUrl
        }
        // error, timer skipping it, timer, limit
        assertEquals(listOf(page, "-", page, "-"), loads)
    }

    @Test
    fun sharedFilesReachFinishedPageAndAreServed() {
        val names = listOf("one", "two")
        val uris = names.map { Uri.fromFile(File.createTempFile(it, null).apply { writeText(it) }) }
        // The two file URIs are joined by a text-only item that carries no URI.
        val clip = ClipData.newRawUri(null, uris[0]).apply { addItem(ClipData.Item(uris[1])); addItem(ClipData.Item("t")) }
        val view = start(Intent(Intent.ACTION_SEND_MULTIPLE).apply { clipData = clip }).view
        val web = shadowOf(view)
        val client = web.webViewClient
        // Finishing the page sets readyState, so the timers run by idle(20) do not reload "-"; the
        // share is delivered through onPageLoaded.
        client.onPageFinished(view, page)
        view.loadUrl("-")
        idle(20)
        assertEquals("-", web.lastLoadedUrl)
        // The share call's first argument is a JSON array of paths; requesting each path returns
        // the text written to its temp file.
        val paths = JSONArray(web.lastEvaluatedJavascript.substringAfter("appReceivedShare(").substringBefore(", true"))
        assertEquals(names, (0..1).map {
            client.shouldInterceptRequest(view, request(paths.getString(it)))!!.data.reader().readText()
        })
        // Paths outside filesPath return null, leaving the request to the network.
        assertNull(client.shouldInterceptRequest(view, request("/x")))
    }

    @Test
    fun fileChooserAnswersThePageOnce() {
        val activity = start()
        val got = mutableListOf<Array<Uri>?>()
        val params = object : WebChromeClient.FileChooserParams() {
            override fun getMode() = MODE_OPEN
            override fun getAcceptTypes() = arrayOf<String>()
            override fun isCaptureEnabled() = false
            override fun getTitle() = null
            override fun getFilenameHint() = null
            override fun createIntent() = Intent(Intent.ACTION_GET_CONTENT)
        }
        val shadow = shadowOf(activity)
        // The first round answers OK and the second CANCELED. Each result is delivered twice, but
        // the cleared callback records only the first, giving Uri.EMPTY and then null.
        for (code in listOf(Activity.RESULT_OK, Activity.RESULT_CANCELED)) {
            shadowOf(activity.view).webChromeClient.onShowFileChooser(activity.view, { got.add(it) }, params)
            val started = shadow.nextStartedActivityForResult.intent
            repeat(2) { shadow.receiveResult(started, code, Intent().setData(Uri.EMPTY)) }
        }
        assertEquals(listOf(Uri.EMPTY, null), got.map { it?.single() })
    }

    @Test
    fun purchasesReachPage() {
        val view = start().view
        val json = """{"orderId":"o","packageName":"app","productId":"p","purchaseTime":5,"purchaseToken":"t","quantity":2,"acknowledged":false}"""
        view.pushPurchasesToJs(listOf(Purchase(json, "s")))
        // idle(0) runs tasks already posted to the main looper, such as evaluation posted through
        // View.post.
        idle(0)
        // The page receives a JavaScript object literal whose skus list comes from productId, with
        // a trailing comma after each entry.
        assertTrue(shadowOf(view).lastEvaluatedJavascript.contains(
            "{purchaseState:1,acknowledged:false,quantity:2,purchaseTime:5,purchaseToken:'t',orderId:'o',skus:['p',],packageName:'app'}"))
    }
}
