/*
 * UriResolver backed by the context's ContentResolver. The display name comes from an
 * OpenableColumns query, while the type and stream come straight from the resolver.
 */
package app.webview

import android.content.Context
import android.net.Uri
import android.provider.OpenableColumns

class ContextUriResolver(context: Context) : UriResolver {

    private val resolver = context.contentResolver

    /**
     * Returns null when the query yields no cursor or no rows; use closes the cursor in either
     * case.
     */
    override fun displayName(uri: Uri): String? =
        resolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)
            ?.use { if (it.moveToFirst()) it.getString(0) else null }

    override fun resolveMimeType(uri: Uri): String? = resolver.getType(uri)

    override fun open(uri: Uri) = resolver.openInputStream(uri)
}
