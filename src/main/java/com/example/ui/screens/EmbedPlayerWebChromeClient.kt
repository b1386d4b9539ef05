/*
 * WebChromeClient for an embedded web player. It reveals the player once loading progress passes a
 * threshold or when the page enters HTML fullscreen, and it hands the fullscreen view and its
 * callback to shared Compose state. It refuses popups, permission requests and every JavaScript
 * dialog. In this class hasRevealedPlayer is only ever set to true.
 */
package com.example.ui.screens

import android.os.Message
import android.view.View
import android.webkit.JsPromptResult
import android.webkit.JsResult
import android.webkit.PermissionRequest
import android.webkit.WebChromeClient
import android.webkit.WebView

import androidx.compose.runtime.MutableState

class EmbedPlayerWebChromeClient(
    private val onLoadingChange: (Boolean) -> Unit,
    private val hasRevealedPlayer: MutableState<Boolean>,
    private val onHtmlCustomFullscreenChanged: (Boolean) -> Unit,
    private val customFullscreenCallback: MutableState<WebChromeClient.CustomViewCallback?>,
    private val customFullscreenView: MutableState<View?>,
) : WebChromeClient() {

    override fun onProgressChanged(view: WebView?, newProgress: Int) {
        // Progress runs from 0 to 100. A value of 20 does nothing; 40 reveals the player once,
        // because the flag stops later calls from running this again.
        if (newProgress >= 35 && !hasRevealedPlayer.value) {
            hasRevealedPlayer.value = true
            onLoadingChange(false)
        }
    }

    override fun onShowCustomView(view: View?, callback: CustomViewCallback?) {
        // With no view there is nothing to show, so the callback is told at once that the custom
        // view is hidden.
        if (view == null) {
            callback?.onCustomViewHidden()
            return
        }
        hasRevealedPlayer.value = true
        onLoadingChange(false)
        customFullscreenCallback.value = callback
        customFullscreenView.value = view
        onHtmlCustomFullscreenChanged(true)
    }

    override fun onHideCustomView() {
        // runCatching stops a throwing callback from skipping the state reset below.
        runCatching { customFullscreenCallback.value?.onCustomViewHidden() }
        customFullscreenView.value = null
        customFullscreenCallback.value = null
        onHtmlCustomFullscreenChanged(false)
    }

    /**
     * Returning false means no new window is opened.
     */
    override fun onCreateWindow(
        view: WebView?,
        isDialog: Boolean,
        isUserGesture: Boolean,
        resultMsg: Message?,
    ): Boolean = false

    override fun onPermissionRequest(request: PermissionRequest?) {
        request?.deny()
    }

    /**
     * cancel() dismisses the dialog without showing it, and returning true marks it handled; the
     * three handlers below do the same.
     */
    override fun onJsAlert(view: WebView?, url: String?, message: String?, result: JsResult?): Boolean {
        result?.cancel()
        return true
    }

    override fun onJsConfirm(view: WebView?, url: String?, message: String?, result: JsResult?): Boolean {
        result?.cancel()
        return true
    }

    override fun onJsPrompt(view: WebView?, url: String?, message: String?, defaultValue: String?, result: JsPromptResult?): Boolean {
        result?.cancel()
        return true
    }

    override fun onJsBeforeUnload(view: WebView?, url: String?, message: String?, result: JsResult?): Boolean {
        result?.cancel()
        return true
    }
}
