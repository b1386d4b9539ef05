/*
 * Shows a sponsored banner as a Compose card whose body is a WebView. The WebView loads a locally
 * built HTML page that sizes itself to the format and pulls in the ad script. The live WebView
 * sits in a state holder, so a lifecycle observer can pause and resume it, and a polling effect
 * can ask the page whether an ad element has a visible size before it hides the spinner. Page
 * callbacks flip bannerPageFinished, which restarts that effect, and isWebViewLoading, which shows
 * or hides the spinner. Taps and popups go to an external app through launchExternalAdUrl, and
 * released, lost or popup WebViews are torn down through safelyDestroyBannerWebView. A renderer
 * loss that is not a crash rebuilds the WebView once; any later loss, or any crash, switches the
 * card to fallback text.
 */
package com.example.ads

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.webkit.ConsoleMessage
import android.webkit.CookieManager
import android.webkit.JsResult
import android.webkit.RenderProcessGoneDetail
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.os.Message
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.webkit.WebViewCompat
import androidx.webkit.WebViewFeature
import com.example.R
import com.example.ui.theme.DeepCharcoal
import com.example.ui.theme.MutedSilver
import com.example.ui.theme.SubtleBorder
import com.example.ui.theme.YellowGold
import java.util.Locale
import kotlinx.coroutines.delay

/**
 * Every log line under this tag is prefixed with format.name, so messages from several slots can
 * be told apart.
 */
private const val TAG = "AdsterraBanner"

/**
 * Passed as both the base URL and the history URL to loadDataWithBaseURL, so the inline document
 * takes this origin and any relative URL in it resolves against this host.
 */
private const val ADSTERRA_REGISTERED_BASE_URL = "https://ads-host.example/"
/**
 * Injected at document start where the WebView supports it. It replaces
 * navigator.requestMediaKeySystemAccess with a function whose promise rejects with
 * NotSupportedError, so page scripts find no key system. The try/catch keeps a failed assignment
 * from breaking the page.
 */
private const val BANNER_DRM_SHIM_JS = """
    (function() {
      try {
        if (navigator && navigator.requestMediaKeySystemAccess) {
          navigator.requestMediaKeySystemAccess = function() {
            return Promise.reject(new DOMException('Key system not supported', 'NotSupportedError'));
          };
        }
      } catch (e) {}
    })();
"""

/** Wraps the Adsterra iframe banner snippet in a host HTML document sized to the format. */
private fun buildAdsterraBannerHtml(format: AdsterraBannerFormat): String {
    // Width and height go in as CSS pixels, which match the dp size of the hosting Box because the
    // viewport is device-width and wide viewport is off. For example, a 320 by 50 format gives a
    // 320px by 50px body with overflow hidden, so a larger creative is clipped. The inline script
    // repeats the key-system override, which covers the top frame when document-start injection is
    // unavailable. It sets window.atOptions before the external script tag, so the options exist
    // when that script runs. The #ad-slot-frame id is the element the polling effect queries.
    return """
    <!DOCTYPE html>
    <html>
    <head>
      <meta name="viewport" content="width=device-width, initial-scale=1.0, maximum-scale=1.0, user-scalable=no" />
      <style>
        html, body {
          margin: 0;
          padding: 0;
          width: ${format.widthDp}px;
          height: ${format.heightDp}px;
          background-color: #141417;
          overflow: hidden;
        }
        #ad-slot-frame {
          width: ${format.widthDp}px;
          height: ${format.heightDp}px;
          margin: 0;
          padding: 0;
          overflow: hidden;
          text-align: center;
        }
      </style>
    </head>
    <body>
      <div id="ad-slot-frame">
        <script type="text/javascript" data-cfasync="false">
          try {
            if (navigator && navigator.requestMediaKeySystemAccess) {
              navigator.requestMediaKeySystemAccess = function() {
                return Promise.reject(new DOMException('Key system not supported', 'NotSupportedError'));
              };
            }
          } catch (e) {}
          window.atOptions = {
            'key' : '${format.zoneKey}',
            'format' : 'iframe',
            'height' : ${format.heightDp},
            'width' : ${format.widthDp},
            'params' : {}
          };
          var atOptions = window.atOptions;
        </script>
        <script type="text/javascript" data-cfasync="false" src="${format.scriptUrl}"></script>
      </div>
    </body>
    </html>
    """.trimIndent()
}

/**
 * Opens an ad link in an external app. Only http and https links are dispatched;
 * any other scheme is ignored.
 */
private fun launchExternalAdUrl(context: Context, uri: Uri) {
    // A URI with no scheme returns here. Lowercasing with Locale.ROOT makes "HTTPS" match whatever
    // the device locale is.
    val scheme = uri.scheme?.lowercase(Locale.ROOT) ?: return

    if (scheme != "http" && scheme != "https") {
        return
    }

    // runCatching swallows any failure from startActivity, such as no app being able to handle the
    // link. FLAG_ACTIVITY_NEW_TASK lets the intent start from a context that is not an Activity.
    runCatching {
        val intent = Intent(Intent.ACTION_VIEW, uri).apply {
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        context.startActivity(intent)
    }
}

/**
 * Accepts null and returns at once. The whole teardown is inside runCatching, so a second call on
 * a view that is already destroyed does not throw to the caller. Loading is stopped and the view
 * paused before it is detached and destroyed.
 */
private fun safelyDestroyBannerWebView(webView: WebView?) {
    if (webView == null) return

    runCatching {
        webView.stopLoading()
        webView.onPause()
        webView.clearHistory()
        webView.webChromeClient = null
        // A plain client is set rather than the custom one, so late callbacks no longer touch
        // composable state or launch intents.
        webView.webViewClient = WebViewClient()
        (webView.parent as? ViewGroup)?.removeView(webView)
        webView.removeAllViews()
        webView.destroy()
    }
}

/**
 * Hosts an Adsterra banner unit in a WebView inside a Compose card.
 *
 * The WebView is recreated once after a non-crash renderer loss; after that, or after a
 * renderer crash, a compact text fallback is shown instead.
 */
@Composable
fun SponsoredBannerSlot(
    format: AdsterraBannerFormat,
    testTag: String,
    modifier: Modifier = Modifier
) {
    val lifecycleOwner = LocalLifecycleOwner.current
    // All slot state is remembered with format as the key. A new format therefore starts fresh:
    // not rendered, loading, attempt 0 and no fallback.
    var bannerPageFinished by remember(format) { mutableStateOf(false) }
    var isWebViewLoading by remember(format) { mutableStateOf(true) }

    // Holds the WebView currently shown in the slot. The lifecycle observer and the polling loop
    // read it, and it is cleared when that view is released, its renderer goes away, or the effect
    // is disposed.
    val activeWebView = remember(format) { mutableStateOf<WebView?>(null) }

    // Can only reach 1, because onRenderProcessGone increments it only while it is below 1. Each
    // change is a key for the AndroidView below and forces a new WebView.
    var rendererRecoveryAttempt by remember(format) { mutableIntStateOf(0) }
    var activateNativeFallback by remember(format) { mutableStateOf(false) }

    // Re-registers whenever the lifecycle owner or the format changes. Pause and resume events are
    // forwarded to the current WebView, and they do nothing while the holder is empty.
    DisposableEffect(lifecycleOwner, format) {
        val observer = LifecycleEventObserver { _, event ->
            val w = activeWebView.value ?: return@LifecycleEventObserver
            when (event) {
                Lifecycle.Event.ON_PAUSE -> runCatching { w.onPause() }
                Lifecycle.Event.ON_RESUME -> runCatching { w.onResume() }
                else -> Unit
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        onDispose {
            lifecycleOwner.lifecycle.removeObserver(observer)
            // Clearing the holder also ends any running poll, because the loop condition reads it.
            activeWebView.value = null
        }
    }

    // Polls the loaded page (up to 10 times) until the ad element has a visible size, then hides the spinner.
    LaunchedEffect(format, bannerPageFinished, rendererRecoveryAttempt, activateNativeFallback) {
        // The effect restarts each time bannerPageFinished changes, so every onPageFinished starts
        // a fresh poll. Nothing runs before a page finishes or once the fallback is active.
        if (!bannerPageFinished || activateNativeFallback) return@LaunchedEffect

        // Timing when no ad ever appears: the first check comes after 450 ms, then each round
        // waits 150 ms and, except after the tenth check, 450 ms more. That gives 450 + 10×150 +
        // 9×450 = 6000 ms before the spinner is hidden. The loop also stops early if the WebView
        // detaches or the holder empties.
        delay(450)
        var checks = 0
        while (activeWebView.value?.isAttachedToWindow == true) {
            val currentWebView = activeWebView.value ?: break
            var hasContent = false
            // evaluateJavascript answers asynchronously. hasContent is read only after the 150 ms
            // wait, so a slower callback leaves this round at false, but that callback still hides
            // the spinner when it arrives.
            try {
                currentWebView.evaluateJavascript(
                    """
                    (function(){var c=document.getElementById('ad-slot-frame');if(!c)return '0';var el=c.querySelector('iframe,img,a,ins');return (el && (el.offsetWidth>0 || el.offsetHeight>0))?'1':'0';})();
                    """.trimIndent()
                ) { value ->
                    hasContent = value?.trim('"') == "1"
                    if (hasContent) {
                        isWebViewLoading = false
                    }
                }
            } catch (_: Throwable) { }

            delay(150)

            if (hasContent) break
            if (++checks >= 10) break

            delay(450)
        }

        // Reached when content was found, after ten checks, or when the WebView went away. The
        // spinner is therefore gone once polling ends, whether or not an ad showed.
        isWebViewLoading = false
    }

    Surface(
        modifier = modifier
            .fillMaxWidth()
            .padding(horizontal = 8.dp, vertical = 10.dp)
            .testTag(testTag),
        shape = RoundedCornerShape(14.dp),
        color = DeepCharcoal,
        border = BorderStroke(1.dp, SubtleBorder)
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 4.dp, vertical = 8.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(6.dp)
        ) {
            Text(
                text = stringResource(R.string.sponsored_badge),
                color = MutedSilver,
                style = MaterialTheme.typography.labelSmall
            )

            // Fixed to the format's dp size, so the card keeps the same space whether the WebView,
            // the spinner or the fallback text is shown.
            Box(
                modifier = Modifier
                    .width(format.widthDp.dp)
                    .height(format.heightDp.dp),
                contentAlignment = Alignment.Center
            ) {
                // Set after a renderer crash, or after a second renderer loss. From then on no
                // WebView is created for this format.
                if (activateNativeFallback) {
                    Text(
                        text = stringResource(R.string.sponsored_compact_subtitle),
                        modifier = Modifier.padding(horizontal = 12.dp),
                        color = MutedSilver,
                        style = MaterialTheme.typography.labelSmall
                    )
                } else {
                    // A new recovery attempt recreates the WebView.
                    key(format, rendererRecoveryAttempt) {
                        AndroidView(
                            factory = { ctx ->
                                WebView(ctx).apply {
                                    layoutParams = ViewGroup.LayoutParams(
                                        ViewGroup.LayoutParams.MATCH_PARENT,
                                        ViewGroup.LayoutParams.MATCH_PARENT
                                    )

                                    // Matches the card colour, so the slot does not flash a
                                    // different colour before the page paints its own background.
                                    setBackgroundColor(DeepCharcoal.toArgb())
                                    setLayerType(View.LAYER_TYPE_NONE, null)

                                    // On API 26 and later the renderer is kept at bound priority.
                                    // Passing false means this priority is not waived while the
                                    // view is invisible.
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                        setRendererPriorityPolicy(
                                            WebView.RENDERER_PRIORITY_BOUND,
                                            false
                                        )
                                    }

                                    isVerticalScrollBarEnabled = false
                                    isHorizontalScrollBarEnabled = false

                                    // CookieManager is shared by the whole process, so accepting
                                    // cookies here applies to every WebView in the app.
                                    // Third-party cookies are enabled only for this view.
                                    val cookieManager = CookieManager.getInstance()
                                    cookieManager.setAcceptCookie(true)
                                    cookieManager.setAcceptThirdPartyCookies(this, true)

                                    // The "*" origin rule runs the shim in every frame, including
                                    // ad iframes from other origins, before their own scripts.
                                    // Without this feature only the inline copy in the top
                                    // document applies.
                                    if (WebViewFeature.isFeatureSupported(WebViewFeature.DOCUMENT_START_SCRIPT)) {
                                        runCatching {
                                            WebViewCompat.addDocumentStartJavaScript(
                                                this@apply,
                                                BANNER_DRM_SHIM_JS,
                                                setOf("*")
                                            )
                                        }
                                    }

                                    // Images and scripts load, but file and content access are off
                                    // and media needs a user gesture. textZoom 100 stops the
                                    // system font scale from resizing the fixed-size page.
                                    settings.apply {
                                        javaScriptEnabled = true
                                        domStorageEnabled = true
                                        databaseEnabled = false
                                        allowFileAccess = false
                                        allowContentAccess = false
                                        mediaPlaybackRequiresUserGesture = true
                                        loadsImagesAutomatically = true
                                        blockNetworkImage = false
                                        useWideViewPort = false
                                        loadWithOverviewMode = false
                                        textZoom = 100
                                        // Lets http subresources load inside a page whose base URL
                                        // is https.
                                        mixedContentMode = WebSettings.MIXED_CONTENT_ALWAYS_ALLOW

                                        // Together with automatic window opening, this routes
                                        // window.open calls from the page to onCreateWindow below.
                                        setSupportMultipleWindows(true)
                                        javaScriptCanOpenWindowsAutomatically = true
                                        userAgentString = userAgentString?.replace("; wv", "")
                                    }

                                    webChromeClient = object : WebChromeClient() {
                                        // Page console output goes to the debug log. Returning
                                        // true marks it as handled.
                                        override fun onConsoleMessage(consoleMessage: ConsoleMessage?): Boolean {
                                            consoleMessage?.let {
                                                Log.d(TAG, "${format.name}: ${it.message()}")
                                            }
                                            return true
                                        }

                                        override fun onCreateWindow(
                                            webView: WebView?,
                                            isDialog: Boolean,
                                            isUserGesture: Boolean,
                                            resultMsg: Message?
                                        ): Boolean {
                                            // Only window opens that follow a user gesture are
                                            // honoured. Returning false refuses the popup.
                                            if (!isUserGesture || resultMsg == null) return false

                                            val transport =
                                                resultMsg.obj as? WebView.WebViewTransport
                                                    ?: return false

                                            // The popup WebView is never attached to a layout.
                                            // Handing it to the transport and sending resultMsg
                                            // gives it to the opener. Its first navigation is sent
                                            // to an external app, and the view is then destroyed.
                                            val popupWebView = WebView(ctx)

                                            popupWebView.webViewClient = object : WebViewClient() {
                                                override fun shouldOverrideUrlLoading(
                                                    view: WebView?,
                                                    request: WebResourceRequest?
                                                ): Boolean {
                                                    // launchExternalAdUrl drops anything that is not
                                                    // http or https, so other schemes simply go nowhere.
                                                    request?.url?.let { uri ->
                                                        launchExternalAdUrl(ctx, uri)
                                                    }

                                                    // Destruction is posted, so the WebView is not torn
                                                    // down while it is still inside its own callback. It
                                                    // goes to the main looper, because View.post waits
                                                    // for a window that this view never gets.
                                                    Handler(Looper.getMainLooper()).post {
                                                        safelyDestroyBannerWebView(view)
                                                    }

                                                    return true
                                                }

                                                override fun onRenderProcessGone(
                                                    view: WebView?,
                                                    detail: RenderProcessGoneDetail?
                                                ): Boolean {
                                                    safelyDestroyBannerWebView(view)
                                                    return true
                                                }
                                            }

                                            // Destroys a popup that never navigates after 10
                                            // seconds. If the popup was already destroyed,
                                            // runCatching absorbs the second teardown.
                                            Handler(Looper.getMainLooper()).postDelayed({
                                                safelyDestroyBannerWebView(popupWebView)
                                            }, 10_000L)

                                            transport.webView = popupWebView
                                            resultMsg.sendToTarget()

                                            return true
                                        }

                                        override fun onJsAlert(
                                            view: WebView?,
                                            url: String?,
                                            message: String?,
                                            result: JsResult?
                                        ): Boolean {
                                            // Dismisses the dialog without showing any UI.
                                            // Returning true tells the WebView the dialog was
                                            // handled.
                                            result?.cancel()
                                            return true
                                        }

                                        override fun onJsConfirm(
                                            view: WebView?,
                                            url: String?,
                                            message: String?,
                                            result: JsResult?
                                        ): Boolean {
                                            // Cancelling makes the page's confirm() return false.
                                            result?.cancel()
                                            return true
                                        }
                                    }

                                    webViewClient = object : WebViewClient() {
                                        override fun onPageStarted(
                                            view: WebView?,
                                            url: String?,
                                            favicon: Bitmap?
                                        ) {
                                            // A new load resets both flags. bannerPageFinished going
                                            // false and then true on finish is what restarts the
                                            // polling effect.
                                            bannerPageFinished = false
                                            isWebViewLoading = true
                                        }

                                        override fun onPageFinished(view: WebView?, url: String?) {
                                            // Only marks the load as finished. The spinner stays
                                            // until the poll sees content or gives up.
                                            bannerPageFinished = true
                                        }

                                        override fun onReceivedError(
                                            view: WebView?,
                                            request: WebResourceRequest?,
                                            error: WebResourceError?
                                        ) {
                                            Log.w(TAG, "${format.name} error: ${error?.description}")

                                            // Failures on subresources are only logged. A
                                            // main-frame failure hides the spinner at once,
                                            // because no page will render.
                                            if (request?.isForMainFrame == true) {
                                                isWebViewLoading = false
                                            }
                                        }

                                        override fun shouldOverrideUrlLoading(
                                            view: WebView?,
                                            request: WebResourceRequest?
                                        ): Boolean {
                                            // A navigation with a user gesture opens externally
                                            // and is cancelled in the banner. Non-gesture
                                            // navigations, such as script redirects, load inside
                                            // the banner. A null request lets the WebView proceed.
                                            val uri = request?.url ?: return false

                                            if (request.hasGesture()) {
                                                launchExternalAdUrl(ctx, uri)
                                                return true
                                            }

                                            return false
                                        }

                                        override fun onRenderProcessGone(
                                            view: WebView?,
                                            detail: RenderProcessGoneDetail?
                                        ): Boolean {
                                            // didCrash is false when the system ended the renderer
                                            // rather than the renderer crashing; only that case
                                            // earns a rebuild.
                                            val crashed = detail?.didCrash() == true

                                            Log.w(
                                                TAG,
                                                "${format.name} renderer gone (didCrash=$crashed)"
                                            )

                                            // The holder is cleared only if it still points at
                                            // this view, so a newer WebView is never dropped.
                                            if (activeWebView.value === view) {
                                                activeWebView.value = null
                                            }

                                            // Returning true below tells the system the app
                                            // handled the loss. The view cannot be used again,
                                            // which is why it is destroyed here.
                                            safelyDestroyBannerWebView(view)

                                            bannerPageFinished = false
                                            isWebViewLoading = false

                                            // Example: on the first non-crash loss, the attempt
                                            // goes from 0 to 1, the key changes and a new WebView
                                            // loads the page again. A second loss, or any crash,
                                            // shows the fallback text.
                                            if (!crashed && rendererRecoveryAttempt < 1) {
                                                rendererRecoveryAttempt++
                                            } else {
                                                activateNativeFallback = true
                                            }

                                            return true
                                        }
                                    }

                                    loadDataWithBaseURL(
                                        ADSTERRA_REGISTERED_BASE_URL,
                                        buildAdsterraBannerHtml(format),
                                        "text/html",
                                        "UTF-8",
                                        ADSTERRA_REGISTERED_BASE_URL
                                    )

                                    // Published only after loading has been started, so the
                                    // observer and the poll act on a view that is already
                                    // configured.
                                    activeWebView.value = this@apply
                                }
                            },
                            modifier = Modifier
                                .width(format.widthDp.dp)
                                .height(format.heightDp.dp),
                            onRelease = { released ->
                                if (activeWebView.value === released) {
                                    // A WebView built for a newer key may already be in the
                                    // holder, so it is cleared only when it still refers to the
                                    // released view. The released view is destroyed either way.
                                    activeWebView.value = null
                                }

                                safelyDestroyBannerWebView(released)
                            }
                        )
                    }

                    // Drawn on top of the WebView in the same centred Box until polling or a
                    // main-frame error hides it.
                    if (isWebViewLoading) {
                        CircularProgressIndicator(
                            modifier = Modifier.size(20.dp),
                            color = YellowGold.copy(alpha = 0.7f),
                            strokeWidth = 2.dp
                        )
                    }
                }
            }
        }
    }
}
