/*
 * Holds a shared URI together with its optional display name and MIME type.
 */
package app.webview

import android.net.Uri

class SharedUri(val uri: Uri, val name: String?, val mimeType: String?)
