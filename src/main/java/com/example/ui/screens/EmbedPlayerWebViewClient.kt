/*
 * WebView client for the embed player. It tracks page start and finish in shared Compose state and
 * answers ad and .local hosts with empty responses. It watches resource URLs for media to reveal
 * the player and, when captureDirectStream is set, reports direct stream URLs with a referrer and
 * user agent. Navigation is limited to http and https, and user-gesture main-frame jumps must stay
 * within allowedHost's family or a trusted embed host. Main-frame network errors, some HTTP errors
 * and renderer loss end loading and report a message.
 */
package com.example.ui.screens

import android.graphics.Bitmap
import android.util.Log
import android.webkit.RenderProcessGoneDetail
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient

import androidx.compose.runtime.MutableState

import java.util.Locale

class EmbedPlayerWebViewClient(
    private val onLoadingChange: (Boolean) -> Unit,
    private val pageFinished: MutableState<Boolean>,
    private val hasRevealedPlayer: MutableState<Boolean>,
    private val captureDirectStream: Boolean,
    private val embedUrl: String,
    private val onStreamCaptured: (ResolvedPhoneStream) -> Unit,
    private val allowedHost: String,
    private val onErrorChange: (String) -> Unit,
    private val webViewRef: MutableState<WebView?>,
) : WebViewClient() {

    override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
        // A new navigation counts as unfinished; the loading indicator is shown only while the
        // player is still hidden.
        pageFinished.value = false
        if (!hasRevealedPlayer.value) onLoadingChange(true)
    }

    override fun onPageCommitVisible(view: WebView?, url: String?) {
        hasRevealedPlayer.value = true
        onLoadingChange(false)
    }

    override fun onPageFinished(view: WebView?, url: String?) {
        pageFinished.value = true
        hasRevealedPlayer.value = true
        onLoadingChange(false)
    }

    override fun shouldInterceptRequest(view: WebView?, request: WebResourceRequest?): WebResourceResponse? {
        val requestUrl = request?.url?.toString().orEmpty()
        val requestHost = request?.url?.host?.lowercase().orEmpty()
        val isAd = requestHost.endsWith(".local") || isKnownAdHost(requestHost)

        if (isAd) {
            // Answer blocked hosts with an empty 204 response
            return WebResourceResponse("text/plain", "UTF-8", 204, "No Content", emptyMap(), "".byteInputStream())
        }

        // Locale.US keeps lowercasing the same whatever the device locale.
        val lowerUrl = requestUrl.lowercase(Locale.US)
        // A media-looking URL, for example playlist.m3u8 or seg.ts?x=1, means the player is
        // already fetching media, so it is revealed. State changes are posted to the view because
        // this callback runs off the main thread.
        if (view != null && (".m3u8" in lowerUrl || ".mpd" in lowerUrl || ".mp4" in lowerUrl || lowerUrl.endsWith(".ts") || ".ts?" in lowerUrl)) {
            view.post {
                hasRevealedPlayer.value = true
                onLoadingChange(false)
            }
        }

        // Capture direct stream URLs when requested
        if (view != null && captureDirectStream && isDirectStreamUrl(requestUrl)) {
            val headers = request?.requestHeaders
            // Missing headers fall back to embedUrl as the referrer and a fixed mobile Chrome user
            // agent, so the captured stream can be requested with similar headers.
            val captureReferrer = headers?.get("Referer") ?: embedUrl
            val captureUserAgent = headers?.get("User-Agent")
                ?: "Mozilla/5.0 (Linux; Android 13; Mobile) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/126.0.0.0 Mobile Safari/537.36"
            view.post { onStreamCaptured(ResolvedPhoneStream(requestUrl, captureReferrer, captureUserAgent)) }
        }

        // Requests that are not blocked go through unchanged.
        return super.shouldInterceptRequest(view, request)
    }

    override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
        val targetUri = request?.url ?: return false
        val targetScheme = targetUri.scheme.orEmpty().lowercase()
        // Returning true cancels the load, so any non-web scheme is dropped.
        if (targetScheme != "http" && targetScheme != "https") return true

        val targetHost = targetUri.host.orEmpty().lowercase()
        if (targetHost.isEmpty() || isKnownAdHost(targetHost) || targetHost.endsWith(".local")) return true

        // Keep tapped main-frame navigation on the embed's host family or a trusted embed host
        if (request.isForMainFrame && request.hasGesture()) {
            // Only tapped main-frame navigation is checked against hosts; subframe and
            // script-driven loads pass.
            if (!isSameHostFamily(allowedHost, targetHost) && !isTrustedEmbedHost(targetHost)) {
                return true // Block user-initiated navigation to untrusted hosts
            }
        }
        return false
    }

    override fun onReceivedError(view: WebView?, request: WebResourceRequest?, error: WebResourceError?) {
        // Subresource failures are ignored, and unsupported-scheme errors match the non-web
        // schemes already dropped during navigation.
        if (request?.isForMainFrame != true) return
        if ((error?.errorCode ?: 0) == ERROR_UNSUPPORTED_SCHEME) return
        onLoadingChange(false)
        // A blank description falls back to a generic message.
        onErrorChange(error?.description?.toString().orEmpty().ifBlank { "Stream server unavailable" })
    }

    override fun onReceivedHttpError(view: WebView?, request: WebResourceRequest?, errorResponse: WebResourceResponse?) {
        // A missing response counts as 200, so no error is raised.
        val statusCode = errorResponse?.statusCode ?: 200
        // Only 404 and 5xx end loading; for example, 403 or 410 leave the page as it is.
        if (request?.isForMainFrame == true && (statusCode == 404 || statusCode >= 500)) {
            onLoadingChange(false)
            onErrorChange("Server returned HTTP $statusCode")
        }
    }

    override fun onRenderProcessGone(view: WebView?, detail: RenderProcessGoneDetail?): Boolean {
        Log.w("EmbedPlayer", "WebView renderer gone (didCrash=${detail?.didCrash()})")
        // The shared reference is cleared only if it still points at this dead view, so a newer
        // WebView is kept.
        if (webViewRef.value === view) webViewRef.value = null
        safelyDestroyPlayerWebView(view)
        pageFinished.value = false
        onLoadingChange(false)
        onErrorChange("Stream player renderer restarted")
        // Returning true tells WebView the loss is handled, so the app process is not killed.
        return true
    }
}
