/*
 * Carries no state; MainActivity passes a default instance to NativeShareWebView.
 */
package app.webview

class ShareConfig
