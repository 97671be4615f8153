/*
 * Looks up a URI's display name and type and opens its content; each of these may return null.
 */
package app.webview

import android.net.Uri
import java.io.InputStream

interface UriResolver {
    fun displayName(uri: Uri): String?
    fun resolveMimeType(uri: Uri): String?
    fun open(uri: Uri): InputStream?
}
