/*
 * Exercises the embed player's WebView client under Robolectric by calling its callbacks directly
 * with requests built by webRequest, each carrying a fixed Referer. Requests to ad hosts must be
 * answered with an empty 204 while other requests pass through. A tapped main-frame navigation
 * must stay within the embed's host family or listed hosts. Stream manifests must be captured
 * together with the referer of their request. The capture test must idle the main looper before
 * reading the results, because delivery goes through a post.
 */
package com.example.ui.screens

import android.app.Activity
import android.webkit.WebView
import androidx.compose.runtime.mutableStateOf
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.example.ui.webRequest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import android.os.Looper

@RunWith(AndroidJUnit4::class)
class EmbedPlayerWebViewClientTest {
    private val captured = mutableListOf<ResolvedPhoneStream>()
    // attached to a window, so that what the client posts to the view runs
    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    private val webView = WebView(activity).also { activity.setContentView(it) }
    /**
     * The assertions below depend on this setup. captureDirectStream is on, allowedHost is
     * vidsrc.sh, and every captured stream is appended to captured.
     */
    private val client = EmbedPlayerWebViewClient(
        onLoadingChange = {},
        pageFinished = mutableStateOf(false),
        hasRevealedPlayer = mutableStateOf(false),
        captureDirectStream = true,
        embedUrl = "https://vidsrc.sh/embed/movie/1",
        onStreamCaptured = { captured += it },
        allowedHost = "vidsrc.sh",
        onErrorChange = {},
        webViewRef = mutableStateOf(webView),
    )

    private fun request(url: String, mainFrame: Boolean = true, gesture: Boolean = true) =
        webRequest(url, mainFrame, gesture, mapOf("Referer" to "https://vidsrc.sh/"))

    /**
     * Under shouldOverrideUrlLoading's contract, true means the client took the navigation over,
     * so the WebView does not load the URL.
     */
    private fun refused(url: String, mainFrame: Boolean = true, gesture: Boolean = true) =
        client.shouldOverrideUrlLoading(webView, request(url, mainFrame, gesture))

    @Test
    fun adHostsAreAnsweredEmptyAndOtherRequestsPass() {
        assertEquals(204, client.shouldInterceptRequest(webView, request("https://ads.popads.net/x.js"))?.statusCode)
        assertEquals(204, client.shouldInterceptRequest(webView, request("https://printer.local/a"))?.statusCode)
        assertNull(client.shouldInterceptRequest(webView, request("https://cdn.vidsrc.sh/player.js")))
        // A host that merely contains popads.net as a substring must not be blocked.
        assertNull(client.shouldInterceptRequest(webView, request("https://notpopads.net/x.js")))
    }

    @Test
    fun tappedNavigationStaysInTheEmbedFamilyOrTrustedHosts() {
        assertTrue(refused("intent://open#Intent;end"))
        assertTrue(refused("https://www.doubleclick.net/click"))
        assertTrue(refused("https://casino.example/win"))
        assertFalse(refused("https://player.vidsrc.sh/next"))
        assertFalse(refused("https://vidlink.pro/movie/1"))
        // frames and script redirects are not checked against the family
        assertFalse(refused("https://casino.example/frame", mainFrame = false))
        assertFalse(refused("https://casino.example/redirect", gesture = false))
    }

    @Test
    fun capturesManifestsAndFilesButNotSegments() {
        client.shouldInterceptRequest(webView, request("https://cdn.example/hls/master.m3u8?token=1", mainFrame = false))
        // A media segment is requested on purpose, to show that only the manifest ends up in
        // captured.
        client.shouldInterceptRequest(webView, request("https://cdn.example/hls/seg-1.ts", mainFrame = false))
        // Runs what the client posted to the main looper; without this, captured would still be
        // empty when it is read.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf("https://cdn.example/hls/master.m3u8?token=1"), captured.map { it.url })
        assertEquals("https://vidsrc.sh/", captured[0].referer)
    }
}
