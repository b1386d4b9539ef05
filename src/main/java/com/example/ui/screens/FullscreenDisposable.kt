/*
 * Compose effect result that, on dispose, closes any HTML fullscreen the embed player had open and
 * forgets the WebView. It notifies the stored callback, clears the shared view and callback state,
 * reports fullscreen off, then clears webViewRef.
 */
package com.example.ui.screens

import android.view.View
import android.webkit.WebChromeClient
import android.webkit.WebView

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState

class FullscreenDisposable(
    private val onHtmlCustomFullscreenChanged: (Boolean) -> Unit,
    private val customFullscreenCallback: MutableState<WebChromeClient.CustomViewCallback?>,
    private val customFullscreenView: MutableState<View?>,
    private val webViewRef: MutableState<WebView?>,
) : DisposableEffectResult {
    override fun dispose() {
        // runCatching lets the resets below run even if the callback throws.
        runCatching { customFullscreenCallback.value?.onCustomViewHidden() }
        customFullscreenView.value = null
        customFullscreenCallback.value = null
        onHtmlCustomFullscreenChanged(false)
        webViewRef.value = null
    }
}
