/*
 * The host rules that EmbedPlayerWebViewClient applies: known ad hosts are blocked, a tapped
 * navigation stays within the embed's own host family or goes to a trusted embed host, and only
 * manifests and whole files count as a direct stream. Also the one teardown for a player WebView.
 */
package com.example.ui.screens

import android.view.ViewGroup
import android.webkit.WebView
import java.util.Locale

/** Ad and pop-up networks seen around embed players; a host matches itself or any subdomain. */
private val KNOWN_AD_HOSTS = listOf(
    "doubleclick.net", "googlesyndication.com", "googleadservices.com", "adservice.google.com",
    "adsterra.com", "adsterratech.com", "highperformanceformat.com", "profitablecpmrate.com",
    "popads.net", "popcash.net", "propellerads.com", "exoclick.com", "juicyads.com",
    "adcash.com", "hilltopads.net", "onclickads.net", "mgid.com", "taboola.com", "outbrain.com",
)

/** Hosts of the built-in embed servers that MediaItem.buildEmbedUrl names. */
private val TRUSTED_EMBED_HOSTS = listOf("vidlink.pro", "vidsrc.sh", "multiembed.mov")

private fun String.matchesDomain(domain: String): Boolean = this == domain || endsWith(".$domain")

fun isKnownAdHost(host: String): Boolean {
    val h = host.lowercase(Locale.US).trimEnd('.')
    return h.isNotEmpty() && KNOWN_AD_HOSTS.any { h.matchesDomain(it) }
}

fun isTrustedEmbedHost(host: String): Boolean {
    val h = host.lowercase(Locale.US).trimEnd('.')
    return h.isNotEmpty() && TRUSTED_EMBED_HOSTS.any { h.matchesDomain(it) }
}

/** The last two labels of a host name, e.g. player.vidlink.pro gives vidlink.pro. */
private fun hostFamily(host: String): String =
    host.lowercase(Locale.US).trimEnd('.').split('.').takeLast(2).joinToString(".")

/** True when both hosts share their last two labels; a blank host has no family. */
fun isSameHostFamily(allowedHost: String, targetHost: String): Boolean =
    allowedHost.isNotBlank() && targetHost.isNotBlank() && hostFamily(allowedHost) == hostFamily(targetHost)

/** HLS or DASH manifests and MP4 files; single .ts segments are not a stream of their own. */
fun isDirectStreamUrl(url: String): Boolean {
    val path = url.lowercase(Locale.US).substringBefore('#').substringBefore('?')
    return path.endsWith(".m3u8") || path.endsWith(".mpd") || path.endsWith(".mp4")
}

/** Stops, detaches and destroys a player WebView; a view that is already gone is ignored. */
fun safelyDestroyPlayerWebView(view: WebView?) {
    if (view == null) return
    runCatching {
        view.stopLoading()
        view.loadUrl("about:blank")
        (view.parent as? ViewGroup)?.removeView(view)
        view.removeAllViews()
        view.destroy()
    }
}
