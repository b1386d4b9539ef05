/*
 * The watch screen: a player area, a server picker, season and episode pickers for TV titles, the
 * title details and a row of related titles. The player is the chosen server's embed page in a
 * WebView. On a phone, a direct stream that the WebView client captures plays in an ExoPlayer
 * instead, and any playback error falls back to the embed. HTML fullscreen from the embed page is
 * shown over the whole screen until the page leaves it or the screen is disposed.
 */
package com.example.ui.screens

import android.annotation.SuppressLint
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.graphics.Color as AndroidColor
import android.media.audiofx.LoudnessEnhancer
import android.net.Uri
import android.view.SurfaceView
import android.view.View
import android.view.ViewGroup
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.widget.FrameLayout
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Star
import androidx.compose.material.icons.automirrored.filled.VolumeUp
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.media3.common.MediaItem as ExoMediaItem
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import com.example.R
import com.example.model.DEFAULT_STREAMING_SERVERS
import com.example.model.MediaItem
import com.example.model.MediaType
import com.example.model.SeasonInfo
import com.example.ui.components.MediaPosterImage
import com.example.ui.theme.CrimsonRed
import com.example.ui.theme.DeepCharcoal
import com.example.ui.theme.ElevatedCharcoal
import com.example.ui.theme.MutedSilver
import com.example.ui.theme.PitchBlack
import com.example.ui.theme.PureWhite
import com.example.ui.theme.SubtleBorder
import com.example.ui.theme.YellowGold
import kotlinx.coroutines.delay
import java.util.Locale

/** How often a playing phone stream reports its position. */
private const val PROGRESS_REPORT_INTERVAL_MS = 15_000L

/**
 * Hosts the whole watch flow as one composable whose remembered state holders are shared by the
 * WebView clients, the disposables and the ExoPlayer effects. onRecordProgress receives position
 * in milliseconds, duration in milliseconds, season and episode, in that order, as the effects
 * below call it. The lint suppression covers the javaScriptEnabled setting in the WebView factory.
 */
@SuppressLint("SetJavaScriptEnabled")
@Composable
fun WatchScreen(
    detail: MediaItem,
    related: List<MediaItem>,
    watchlistIds: Set<String>,
    initialSeason: Int,
    initialEpisode: Int,
    initialResumePositionMs: Long,
    onRecordProgress: (Long, Long, Int, Int) -> Unit,
    onBack: () -> Unit,
    onOpenRelated: (MediaItem) -> Unit,
    onLoadEpisodes: (Int) -> Unit,
    onToggleWatchlist: (MediaItem) -> Unit
) {
    val context = LocalContext.current
    val lifecycleOwner = LocalLifecycleOwner.current
    val isTvTitle = detail.type == MediaType.TV
    val isInWatchlist = watchlistIds.contains(detail.id)
    // Wrapped with rememberUpdatedState so the long-lived effects and player callbacks below
    // always call the latest lambda the caller passed, without restarting when it changes.
    val recordProgress by rememberUpdatedState(onRecordProgress)

    // A television is told by its UI mode or the leanback feature. DeviceProfile only describes
    // memory (isLowSpecTv mirrors the low-RAM flag), so it cannot tell a phone from a TV.
    val isPhone = remember(context) {
        // Masking keeps only the type bits of uiMode, so night-mode bits do not affect the
        // comparison.
        val uiModeType = context.resources.configuration.uiMode and Configuration.UI_MODE_TYPE_MASK
        val isTelevision = uiModeType == Configuration.UI_MODE_TYPE_TELEVISION ||
            context.packageManager.hasSystemFeature(PackageManager.FEATURE_LEANBACK)
        // Remembered per context, so the check runs once and not on every recomposition.
        !isTelevision
    }

    // Server, season and episode choices. Movies always use season 1, episode 1.
    var selectedServer by rememberSaveable(detail.id) { mutableIntStateOf(0) }
    // Keyed by detail.id, so these choices survive recreation and rotation but start over when a
    // different title is shown. A movie always gets season 1.
    var selectedSeason by rememberSaveable(detail.id) { mutableIntStateOf(if (isTvTitle) initialSeason else 1) }
    // The episode is clamped to at least 1, so an initialEpisode of 0 or below starts at episode
    // 1.
    var selectedEpisode by rememberSaveable(detail.id) { mutableIntStateOf(if (isTvTitle) initialEpisode.coerceAtLeast(1) else 1) }

    // Recomputed only when the title or one of the three choices changes. The new value drives the
    // WebView update below, which reloads the page and resets the player state.
    val embedUrl = remember(detail, selectedServer, selectedSeason, selectedEpisode) {
        detail.buildEmbedUrl(selectedServer, selectedSeason, selectedEpisode)
    }
    // An embed URL with no parseable host gives an empty string here.
    val allowedHost = remember(embedUrl) { Uri.parse(embedUrl).host.orEmpty() }

    // Shared state of the embed player, handed to its clients and disposables.
    val isLoading = remember { mutableStateOf(true) }
    val errorMessage = remember { mutableStateOf<String?>(null) }
    val pageFinished = remember { mutableStateOf(false) }
    val hasRevealedPlayer = remember { mutableStateOf(false) }
    val isHtmlFullscreen = remember { mutableStateOf(false) }
    // The callback and view handed over by the page for HTML fullscreen are kept so the overlay at
    // the end can show the view and the dispose path can reach both.
    val customFullscreenCallback = remember { mutableStateOf<WebChromeClient.CustomViewCallback?>(null) }
    val customFullscreenView = remember { mutableStateOf<View?>(null) }
    // Points at the WebView currently on screen, or null after it was released or destroyed. The
    // lifecycle observer, the phone player effect and the server picker all read it.
    val webViewRef = remember { mutableStateOf<WebView?>(null) }
    // The URL last handed to loadUrl, so update reloads only when embedUrl changes or a fresh
    // WebView is built.
    val loadedUrl = remember { mutableStateOf<String?>(null) }
    // Bumped to build a fresh WebView, for example after the renderer was lost.
    var webViewGeneration by remember { mutableIntStateOf(0) }
    // Maps a server index to its last known availability. Servers never selected have no entry and
    // show as UNTESTED.
    val serverAvailability = remember { mutableStateMapOf<Int, ServerAvailability>() }

    // Phone playback state.
    val resolvedStream = remember { mutableStateOf<ResolvedPhoneStream?>(null) }
    // Once true, captured streams are ignored and the embed is shown until a new embed URL is
    // loaded, which resets it.
    val fallbackToEmbed = remember { mutableStateOf(false) }
    val exoPlayerRef = remember { mutableStateOf<ExoPlayer?>(null) }
    // Kept in sync by the player listener; drives the play/pause icon and whether the centre
    // button stays visible.
    val isPlaying = remember { mutableStateOf(false) }
    val isBuffering = remember { mutableStateOf(false) }
    val showControls = remember { mutableStateOf(true) }
    // The saved position applies only to the episode the screen opened with.
    val didSeekInitial = remember { mutableStateOf(false) }
    // Saved without a key, so the chosen boost level is kept when the title changes.
    var audioBoostMode by rememberSaveable { mutableStateOf(AudioBoostMode.OFF) }

    // Built once for the screen's lifetime. It reports through the shared holders, so it does not
    // need rebuilding when the embed URL changes.
    val chromeClient = remember {
        EmbedPlayerWebChromeClient(
            onLoadingChange = { isLoading.value = it },
            hasRevealedPlayer = hasRevealedPlayer,
            onHtmlCustomFullscreenChanged = { isHtmlFullscreen.value = it },
            customFullscreenCallback = customFullscreenCallback,
            customFullscreenView = customFullscreenView,
        )
    }
    // Rebuilt whenever the embed URL, its host or the device kind changes, because each of these
    // is baked into the client. The update block below swaps the new client into the live WebView.
    val webViewClient = remember(embedUrl, allowedHost, isPhone) {
        EmbedPlayerWebViewClient(
            onLoadingChange = { isLoading.value = it },
            pageFinished = pageFinished,
            hasRevealedPlayer = hasRevealedPlayer,
            captureDirectStream = isPhone,
            embedUrl = embedUrl,
            onStreamCaptured = { stream ->
                // Only the first capture for this embed is used; a fallback stays on the embed.
                if (isPhone && !fallbackToEmbed.value && resolvedStream.value == null) {
                    // Example: the page captures stream A and then stream B; A is stored, and B is
                    // dropped because resolvedStream is no longer null.
                    resolvedStream.value = stream
                }
            },
            allowedHost = allowedHost,
            onErrorChange = { errorMessage.value = it },
            webViewRef = webViewRef,
        )
    }

    // Leaving the screen closes any HTML fullscreen and forgets the WebView.
    DisposableEffect(Unit) {
        // Keyed on Unit, so this disposable is created once and runs its cleanup only when the
        // screen leaves composition.
        FullscreenDisposable(
            onHtmlCustomFullscreenChanged = { isHtmlFullscreen.value = it },
            customFullscreenCallback = customFullscreenCallback,
            customFullscreenView = customFullscreenView,
            webViewRef = webViewRef,
        )
    }

    // The WebView and the phone player follow the host lifecycle.
    DisposableEffect(lifecycleOwner) {
        // ON_PAUSE pauses both players so nothing keeps playing in the background.
        val observer = LifecycleEventObserver { _, event ->
            when (event) {
                Lifecycle.Event.ON_PAUSE -> {
                    webViewRef.value?.onPause()
                    exoPlayerRef.value?.pause()
                }
                Lifecycle.Event.ON_RESUME -> {
                    // While a phone stream is active the embed page stays paused, so resuming the
                    // host does not start a second player.
                    if (exoPlayerRef.value == null) webViewRef.value?.onResume()
                }
                Lifecycle.Event.ON_DESTROY -> {
                    // On destroy the WebView is torn down and the reference cleared, so later code
                    // finds no view to pause or resume.
                    safelyDestroyPlayerWebView(webViewRef.value)
                    webViewRef.value = null
                }
                else -> Unit
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        // The returned disposable is built from the owner and the observer, so a new lifecycle
        // owner restarts this effect with a fresh observer.
        LifecycleObserverDisposable(lifecycleOwner, observer)
    }

    // Episodes of the opening season are requested once.
    LaunchedEffect(detail.id) {
        // Runs again only when the title changes. selectedSeason here is the restored or initial
        // season, so the pickers open on episodes that are already requested.
        if (isTvTitle) onLoadEpisodes(selectedSeason)
    }

    // The selected server's availability follows its embed page.
    LaunchedEffect(selectedServer, hasRevealedPlayer.value, pageFinished.value, errorMessage.value) {
        // Reruns on every change of the selected server or of the page signals. An error wins over
        // the other states: a page that finished loading but then reported an error shows
        // NOT_FOUND. Other servers keep their last value.
        serverAvailability[selectedServer] = when {
            errorMessage.value != null -> ServerAvailability.NOT_FOUND
            hasRevealedPlayer.value || pageFinished.value -> ServerAvailability.READY
            else -> ServerAvailability.CHECKING
        }
    }

    // A captured stream plays in ExoPlayer on phones until it fails.
    val activeStream = if (isPhone && !fallbackToEmbed.value) resolvedStream.value else null
    DisposableEffect(activeStream) {
        // With no stream, or after a fallback, the effect does nothing and its cleanup is empty.
        val stream = activeStream ?: return@DisposableEffect onDispose { }
        val season = selectedSeason
        // Season and episode are captured when the player starts, so progress recorded on dispose
        // belongs to the episode that played, even if the selection has changed since.
        val episode = selectedEpisode
        val player = runCatching {
            // The captured user agent and Referer are sent with every media request, so the stream
            // host sees the same request details the embed page used.
            val httpFactory = DefaultHttpDataSource.Factory()
                .setUserAgent(stream.userAgent)
                .setDefaultRequestProperties(mapOf("Referer" to stream.referer))
                .setAllowCrossProtocolRedirects(true)
            ExoPlayer.Builder(context)
                .setMediaSourceFactory(DefaultMediaSourceFactory(httpFactory))
                .build()
        }.getOrNull()
        // A failed build sends playback back to the embed. activeStream becomes null on the next
        // composition, and this effect then takes the empty branch.
        if (player == null) {
            fallbackToEmbed.value = true
            return@DisposableEffect onDispose { }
        }
        // The listener receives the saved resume position and the didSeekInitial flag. Selecting
        // another episode or season sets that flag first, so the saved position is not applied to
        // a different episode.
        val listener = PhoneExoPlayerListener(
            onReady = {
                isBuffering.value = false
                isLoading.value = false
            },
            isPlaying = isPlaying,
            exoPlayer = player,
            onBuffering = { isBuffering.value = it },
            initialPositionMs = initialResumePositionMs,
            onProgressChanged = { positionMs, durationMs -> recordProgress(positionMs, durationMs, season, episode) },
            didSeekInitial = didSeekInitial,
            showControls = showControls,
            onFallbackToEmbed = { fallbackToEmbed.value = true },
        )
        // Added before the media item is set, so the listener sees the first state changes of this
        // item.
        player.addListener(listener)
        // The stream type must be playable with the modules on the class path; anything else goes
        // back to the embed.
        val started = runCatching {
            player.setMediaItem(ExoMediaItem.fromUri(stream.url))
            player.prepare()
            // Playback starts as soon as the player is ready; the listener then clears the loading
            // and buffering flags.
            player.playWhenReady = true
        }.isSuccess
        if (started) {
            // Publishing the player here swaps the UI to the native surface and starts the
            // progress loop and audio boost effects, which are keyed on this reference.
            exoPlayerRef.value = player
            // The embed page is paused so only one player is heard.
            webViewRef.value?.onPause()
        } else {
            fallbackToEmbed.value = true
        }
        // Runs when activeStream changes or the screen leaves. It records the final position,
        // detaches and releases the player, and hands playback back to the embed page.
        onDispose {
            // The position is clamped to zero. The duration is clamped as well, because ExoPlayer
            // reports a negative value when the duration is unknown.
            val positionMs = player.currentPosition.coerceAtLeast(0L)
            // Nothing is recorded for a player that never started or never moved, so a failed
            // attempt does not overwrite saved progress with zero.
            if (started && positionMs > 0L) {
                recordProgress(positionMs, player.duration.coerceAtLeast(0L), season, episode)
            }
            player.removeListener(listener)
            player.release()
            // Identity check so a newer player published meanwhile is not cleared.
            if (exoPlayerRef.value === player) exoPlayerRef.value = null
            isPlaying.value = false
            isBuffering.value = false
            // Resumes the embed WebView that was paused while the direct stream played.
            webViewRef.value?.onResume()
        }
    }

    // Progress of a playing phone stream is reported at a fixed interval.
    val exoPlayer = exoPlayerRef.value
    // Restarts whenever the published player changes. It is cancelled when the player goes away,
    // so the loop never outlives its player.
    LaunchedEffect(exoPlayer) {
        val player = exoPlayer ?: return@LaunchedEffect
        val season = selectedSeason
        // Like the dispose path, the loop reports for the episode captured when it started.
        val episode = selectedEpisode
        while (true) {
            delay(PROGRESS_REPORT_INTERVAL_MS)
            // Example: with the 15 s interval, a stream paused at 40 s reports nothing until play
            // resumes; the next tick while playing reports about 55 s or later.
            if (player.isPlaying) {
                recordProgress(player.currentPosition.coerceAtLeast(0L), player.duration.coerceAtLeast(0L), season, episode)
            }
        }
    }

    // The audio boost is a LoudnessEnhancer on the player's audio session.
    val loudnessEnhancer = remember { mutableStateOf<LoudnessEnhancer?>(null) }
    DisposableEffect(exoPlayer) {
        // The enhancer is attached to the player's audio session. If construction throws, the
        // result is null and the boost has no effect on this player.
        val enhancer = exoPlayer?.let { player -> runCatching { LoudnessEnhancer(player.audioSessionId) }.getOrNull() }
        loudnessEnhancer.value = enhancer
        onDispose {
            runCatching { enhancer?.release() }
            // The holder is cleared only if it still refers to this enhancer, so a replacement
            // from a newer player is kept.
            if (loudnessEnhancer.value === enhancer) loudnessEnhancer.value = null
        }
    }
    // Reapplies the level whenever the enhancer or the chosen mode changes, so a level picked
    // before the stream starts takes effect once the player exists.
    LaunchedEffect(loudnessEnhancer.value, audioBoostMode) {
        val enhancer = loudnessEnhancer.value ?: return@LaunchedEffect
        runCatching {
            // setTargetGain takes millibels. The effect is enabled only for a positive gain, so a
            // zero-gain level turns it off instead of leaving it on at unity.
            enhancer.setTargetGain(audioBoostMode.gainMb)
            enhancer.enabled = audioBoostMode.gainMb > 0
        }
    }

    // Used by the episode rows. Setting didSeekInitial first stops the saved resume position from
    // being applied to the newly chosen episode. The zero progress records that this episode
    // starts from the beginning.
    val selectEpisode: (Int, Int) -> Unit = { season, episode ->
        didSeekInitial.value = true
        selectedSeason = season
        selectedEpisode = episode
        recordProgress(0L, 0L, season, episode)
    }

    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(PitchBlack)
            .testTag("watch_screen")
    ) {
        // One vertical scroll holds every section. The fullscreen overlay is a sibling in the
        // outer Box, so it covers the screen instead of scrolling with the content.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
        ) {
            // Top bar: back, title, watchlist.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 8.dp, vertical = 8.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // onBack is passed straight through; this screen does no cleanup before it, which
                // happens in the disposables instead.
                IconButton(onClick = onBack, modifier = Modifier.testTag("watch_back")) {
                    Icon(
                        imageVector = Icons.AutoMirrored.Filled.ArrowBack,
                        contentDescription = "Back",
                        tint = PureWhite
                    )
                }
                Text(
                    text = detail.title,
                    color = PureWhite,
                    style = MaterialTheme.typography.titleLarge,
                    fontWeight = FontWeight.Bold,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    modifier = Modifier.weight(1f)
                )
                // The button only reports the toggle; its look follows watchlistIds, so it changes
                // only after the caller updates that set.
                OutlinedButton(
                    onClick = { onToggleWatchlist(detail) },
                    modifier = Modifier.testTag("watch_watchlist_toggle"),
                    border = BorderStroke(1.dp, if (isInWatchlist) YellowGold else SubtleBorder),
                    colors = ButtonDefaults.outlinedButtonColors(contentColor = if (isInWatchlist) YellowGold else PureWhite)
                ) {
                    Icon(
                        imageVector = if (isInWatchlist) Icons.Filled.Check else Icons.Filled.Add,
                        contentDescription = null,
                        modifier = Modifier.size(18.dp)
                    )
                    Spacer(Modifier.width(6.dp))
                    Text(stringResource(if (isInWatchlist) R.string.in_watchlist else R.string.add_watchlist))
                }
            }

            // Player area: the embed WebView, with the phone stream drawn over it when active.
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .aspectRatio(16f / 9f)
                    .background(PitchBlack)
            ) {
                // Bumping webViewGeneration changes the key, which disposes this AndroidView and
                // its WebView through onRelease and builds a new one through the factory.
                key(webViewGeneration) {
                    AndroidView(
                        factory = { ctx ->
                            WebView(ctx).apply {
                                // The factory runs once per generation. Clients, page loading and
                                // state resets happen in update so they follow embedUrl without
                                // rebuilding the view.
                                layoutParams = ViewGroup.LayoutParams(
                                    ViewGroup.LayoutParams.MATCH_PARENT,
                                    ViewGroup.LayoutParams.MATCH_PARENT
                                )
                                setBackgroundColor(AndroidColor.BLACK)
                                settings.javaScriptEnabled = true
                                settings.domStorageEnabled = true
                                // Pop-up windows go to onCreateWindow, which refuses them.
                                settings.setSupportMultipleWindows(true)
                                // Together with multiple-window support, scripts cannot open
                                // windows on their own; window requests go through the chrome
                                // client.
                                settings.javaScriptCanOpenWindowsAutomatically = false
                                webChromeClient = chromeClient
                                // Clearing loadedUrl makes the first update call on this fresh
                                // view load the current embed URL, even if it equals the URL the
                                // previous view had.
                                loadedUrl.value = null
                                webViewRef.value = this
                            }
                        },
                        update = { view ->
                            if (view.tag !== webViewClient) {
                                // The tag holds the client last assigned, so the client is set
                                // again only when a rebuilt client replaces it and not on every
                                // recomposition.
                                view.webViewClient = webViewClient
                                view.tag = webViewClient
                            }
                            if (loadedUrl.value != embedUrl) {
                                loadedUrl.value = embedUrl
                                // A new page invalidates the captured stream. Clearing it changes
                                // activeStream, which disposes any running phone player.
                                resolvedStream.value = null
                                // All page flags are reset before loading, so availability and the
                                // spinner start from CHECKING and loading for the new URL.
                                fallbackToEmbed.value = false
                                hasRevealedPlayer.value = false
                                pageFinished.value = false
                                errorMessage.value = null
                                isLoading.value = true
                                // Loaded only after the reset, so signals from the new page are
                                // not wiped by a later reset.
                                view.loadUrl(embedUrl)
                            }
                        },
                        onRelease = { view ->
                            if (webViewRef.value === view) webViewRef.value = null
                            safelyDestroyPlayerWebView(view)
                        },
                        modifier = Modifier
                            .fillMaxSize()
                            .testTag("embed_webview")
                    )
                }

                // The phone stream is drawn over the WebView, which stays in the layout underneath
                // and paused.
                if (exoPlayer != null) {
                    Box(
                        modifier = Modifier
                            .fillMaxSize()
                            .background(PitchBlack)
                            .clickable { showControls.value = !showControls.value }
                    ) {
                        // Keyed on the player, so each new player gets its own SurfaceView and the
                        // old surface is detached on release.
                        key(exoPlayer) {
                            AndroidView(
                                factory = { ctx -> SurfaceView(ctx).also { exoPlayer.setVideoSurfaceView(it) } },
                                onRelease = { surface -> runCatching { exoPlayer.clearVideoSurfaceView(surface) } },
                                modifier = Modifier.fillMaxSize()
                            )
                        }
                        // The centre button shows whenever playback is paused, even if the
                        // controls were tapped away.
                        if (showControls.value || !isPlaying.value) {
                            // The tap reads the player's live isPlaying instead of the state
                            // holder, so a fast double tap still toggles correctly.
                            IconButton(
                                onClick = {
                                    if (exoPlayer.isPlaying) exoPlayer.pause() else exoPlayer.play()
                                },
                                modifier = Modifier
                                    .align(Alignment.Center)
                                    .size(56.dp)
                                    .background(PitchBlack.copy(alpha = 0.6f), RoundedCornerShape(28.dp))
                            ) {
                                Icon(
                                    imageVector = if (isPlaying.value) Icons.Filled.Pause else Icons.Filled.PlayArrow,
                                    contentDescription = if (isPlaying.value) "Pause" else "Play",
                                    tint = PureWhite
                                )
                            }
                        }
                    }
                }

                // Example: after the player is revealed, loading alone no longer shows the
                // spinner, but buffering on the phone stream still does.
                if ((isLoading.value && !hasRevealedPlayer.value) || isBuffering.value) {
                    CircularProgressIndicator(
                        color = CrimsonRed,
                        modifier = Modifier.align(Alignment.Center)
                    )
                }

                val error = errorMessage.value
                // The error text is hidden while the phone stream plays, since the embed page it
                // describes is not on screen.
                if (error != null && exoPlayer == null) {
                    Text(
                        text = "$error. Try another server.",
                        color = PureWhite,
                        style = MaterialTheme.typography.bodyMedium,
                        modifier = Modifier
                            .align(Alignment.Center)
                            .background(PitchBlack.copy(alpha = 0.8f), RoundedCornerShape(8.dp))
                            .padding(12.dp)
                    )
                }
            }

            // Phone controls: the audio boost cycles its levels and applies to the phone player.
            if (isPhone) {
                // The row exists only on phones. The boost level can be chosen at any time but
                // only acts on the phone player.
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 16.dp, vertical = 8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(12.dp)
                ) {
                    OutlinedButton(
                        onClick = { audioBoostMode = audioBoostMode.next() },
                        modifier = Modifier.testTag("audio_boost"),
                        border = BorderStroke(1.dp, SubtleBorder),
                        colors = ButtonDefaults.outlinedButtonColors(contentColor = PureWhite)
                    ) {
                        Icon(
                            imageVector = Icons.AutoMirrored.Filled.VolumeUp,
                            contentDescription = null,
                            modifier = Modifier.size(18.dp)
                        )
                        Spacer(Modifier.width(6.dp))
                        Text("Boost ${audioBoostMode.shortLabel}")
                    }
                    // The label follows whether a phone player is published, not whether a stream
                    // was captured, so a failed start shows Web player.
                    Text(
                        text = if (exoPlayer != null) "Direct stream" else "Web player",
                        color = MutedSilver,
                        style = MaterialTheme.typography.labelMedium
                    )
                }
            }

            // Server picker.
            SectionTitle("Servers")
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .horizontalScroll(rememberScrollState())
                    .padding(horizontal = 16.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                // Each server's label reads its own entry in serverAvailability; only the selected
                // server's entry is updated by the effect above.
                DEFAULT_STREAMING_SERVERS.forEach { server ->
                    val isSelected = server.index == selectedServer
                    val availability = serverAvailability[server.index] ?: ServerAvailability.UNTESTED
                    PickerButton(
                        selected = isSelected,
                        onClick = {
                            // Picking a server again after an error, or after the WebView was
                            // lost, starts over with a fresh WebView.
                            if (errorMessage.value != null || webViewRef.value == null) {
                                errorMessage.value = null
                                webViewGeneration++
                            }
                            selectedServer = server.index
                        },
                        modifier = Modifier.testTag("server_${server.index}")
                    ) {
                        Column(horizontalAlignment = Alignment.CenterHorizontally) {
                            Text("${server.label} · ${server.qualityBadge}", fontWeight = FontWeight.SemiBold)
                            Text(
                                text = availabilityLabel(availability),
                                color = availabilityColor(availability),
                                style = MaterialTheme.typography.labelSmall
                            )
                        }
                    }
                }
            }

            // Season and episode pickers for TV titles.
            if (isTvTitle && detail.seasons.isNotEmpty()) {
                SectionTitle("Seasons")
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .horizontalScroll(rememberScrollState())
                        .padding(horizontal = 16.dp),
                    horizontalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    // Only seasons listed in detail.seasons get a button.
                    detail.seasons.forEach { season ->
                        PickerButton(
                            selected = season.seasonNumber == selectedSeason,
                            onClick = {
                                if (season.seasonNumber != selectedSeason) {
                                    didSeekInitial.value = true
                                    selectedSeason = season.seasonNumber
                                    selectedEpisode = 1
                                }
                                onLoadEpisodes(season.seasonNumber)
                            },
                            modifier = Modifier.testTag("season_${season.seasonNumber}")
                        ) {
                            Text("Season ${season.seasonNumber}")
                        }
                    }
                }

                // A selected season missing from the list gives null, and the episode list is then
                // hidden.
                val currentSeason: SeasonInfo? = detail.seasons.firstOrNull { it.seasonNumber == selectedSeason }
                // The rows are numbered from 1 to episodeCount, whether or not titles have been
                // loaded yet.
                if (currentSeason != null && currentSeason.episodeCount > 0) {
                    SectionTitle("Episodes")
                    Column(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(horizontal = 16.dp),
                        verticalArrangement = Arrangement.spacedBy(6.dp)
                    ) {
                        (1..currentSeason.episodeCount).forEach { episode ->
                            val title = currentSeason.episodeTitles.getOrNull(episode - 1)?.takeIf { it.isNotBlank() }
                            val isSelected = episode == selectedEpisode
                            Row(
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .background(
                                        if (isSelected) CrimsonRed.copy(alpha = 0.18f) else ElevatedCharcoal,
                                        RoundedCornerShape(8.dp)
                                    )
                                    .clickable { selectEpisode(currentSeason.seasonNumber, episode) }
                                    .padding(horizontal = 12.dp, vertical = 10.dp)
                                    .testTag("episode_$episode"),
                                verticalAlignment = Alignment.CenterVertically
                            ) {
                                Text(
                                    text = "E$episode",
                                    color = if (isSelected) CrimsonRed else MutedSilver,
                                    fontWeight = FontWeight.Bold,
                                    modifier = Modifier.width(48.dp)
                                )
                                Text(
                                    text = title ?: "Episode $episode",
                                    color = PureWhite,
                                    maxLines = 1,
                                    overflow = TextOverflow.Ellipsis
                                )
                            }
                        }
                    }
                }
            }

            // Title details over the backdrop.
            Spacer(Modifier.height(16.dp))
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(200.dp)
            ) {
                // A blank backdrop URL falls back to the poster URL, and the local resource covers
                // a failed or missing image.
                MediaPosterImage(
                    imageUrl = detail.backdropUrl.ifBlank { detail.posterUrl },
                    fallbackRes = detail.localBackdropRes,
                    contentDescription = "${detail.title} backdrop",
                    modifier = Modifier.fillMaxSize(),
                    contentScale = ContentScale.Crop
                )
                // The gradient darkens toward the bottom so the white text placed there stays
                // readable over any image.
                Box(
                    modifier = Modifier
                        .fillMaxSize()
                        .background(
                            Brush.verticalGradient(
                                listOf(PitchBlack.copy(alpha = 0.2f), PitchBlack)
                            )
                        )
                )
                Column(
                    modifier = Modifier
                        .align(Alignment.BottomStart)
                        .padding(16.dp),
                    verticalArrangement = Arrangement.spacedBy(6.dp)
                ) {
                    Text(
                        text = detail.title,
                        color = PureWhite,
                        style = MaterialTheme.typography.headlineSmall,
                        fontWeight = FontWeight.Bold
                    )
                    Row(
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(8.dp)
                    ) {
                        // A year of zero or less is treated as unknown and hidden.
                        if (detail.releaseYear > 0) {
                            Text(detail.releaseYear.toString(), color = MutedSilver, style = MaterialTheme.typography.labelLarge)
                        }
                        Icon(
                            imageVector = Icons.Filled.Star,
                            contentDescription = "Rating",
                            tint = YellowGold,
                            modifier = Modifier.size(14.dp)
                        )
                        // Locale.US keeps a decimal point in every locale. Example: a rating of
                        // 8.26 shows as "8.3".
                        Text(
                            text = String.format(Locale.US, "%.1f", detail.rating),
                            color = YellowGold,
                            style = MaterialTheme.typography.labelLarge,
                            fontWeight = FontWeight.Bold
                        )
                        Text(detail.qualityBadge, color = MutedSilver, style = MaterialTheme.typography.labelLarge)
                    }
                }
            }
            Column(
                modifier = Modifier.padding(horizontal = 16.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                // Blank when no genres resolve, in which case the line is skipped and only the
                // description shows.
                val genres = detail.getResolvedGenres()
                if (genres.isNotEmpty()) {
                    Text(genres.joinToString(" • "), color = MutedSilver, style = MaterialTheme.typography.bodyMedium)
                }
                Text(detail.description, color = PureWhite, style = MaterialTheme.typography.bodyMedium)
            }

            // Related titles.
            if (related.isNotEmpty()) {
                SectionTitle("More Like This")
                LazyRow(
                    modifier = Modifier.fillMaxWidth(),
                    contentPadding = PaddingValues(horizontal = 16.dp),
                    horizontalArrangement = Arrangement.spacedBy(10.dp)
                ) {
                    // Related items are keyed by id, so ids must be unique within the list or
                    // LazyRow throws.
                    items(related, key = { it.id }) { media ->
                        Column(
                            modifier = Modifier
                                .width(120.dp)
                                .clickable { onOpenRelated(media) }
                                .testTag("related_${media.id}")
                        ) {
                            MediaPosterImage(
                                imageUrl = media.posterUrl,
                                fallbackRes = media.localPosterRes,
                                contentDescription = "${media.title} poster",
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .aspectRatio(2f / 3f)
                                    .background(DeepCharcoal, RoundedCornerShape(8.dp)),
                                contentScale = ContentScale.Crop
                            )
                            Text(
                                text = media.title,
                                color = PureWhite,
                                style = MaterialTheme.typography.labelMedium,
                                maxLines = 1,
                                overflow = TextOverflow.Ellipsis,
                                modifier = Modifier.padding(top = 4.dp)
                            )
                        }
                    }
                }
            }
            Spacer(Modifier.height(24.dp))
        }

        // HTML fullscreen from the embed page covers the whole screen.
        val fullscreenView = customFullscreenView.value
        // Both conditions are needed: the flag tracks the page's fullscreen state and the view is
        // what gets shown.
        if (isHtmlFullscreen.value && fullscreenView != null) {
            // Keyed on the view, so a different fullscreen view builds a new container instead of
            // reusing the old one.
            key(fullscreenView) {
                AndroidView(
                    factory = { ctx ->
                        FrameLayout(ctx).apply {
                            setBackgroundColor(AndroidColor.BLACK)
                            (fullscreenView.parent as? ViewGroup)?.removeView(fullscreenView)
                            addView(
                                fullscreenView,
                                FrameLayout.LayoutParams(
                                    ViewGroup.LayoutParams.MATCH_PARENT,
                                    ViewGroup.LayoutParams.MATCH_PARENT
                                )
                            )
                        }
                    },
                    onRelease = { it.removeAllViews() },
                    modifier = Modifier.fillMaxSize()
                )
            }
        }
    }
}

/**
 * Gives every section heading the same padding and style, with a larger top gap to separate
 * sections.
 */
@Composable
private fun SectionTitle(text: String) {
    Text(
        text = text,
        color = PureWhite,
        style = MaterialTheme.typography.titleMedium,
        fontWeight = FontWeight.Bold,
        modifier = Modifier.padding(start = 16.dp, end = 16.dp, top = 16.dp, bottom = 8.dp)
    )
}

/** A filled red button when selected, an outlined one otherwise. */
@Composable
private fun PickerButton(
    selected: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    content: @Composable () -> Unit
) {
    // Both variants share the click handler, modifier and content, so the selection changes only
    // the look.
    if (selected) {
        Button(
            onClick = onClick,
            modifier = modifier,
            colors = ButtonDefaults.buttonColors(containerColor = CrimsonRed, contentColor = PureWhite)
        ) { content() }
    } else {
        OutlinedButton(
            onClick = onClick,
            modifier = modifier,
            border = BorderStroke(1.dp, SubtleBorder),
            colors = ButtonDefaults.outlinedButtonColors(contentColor = PureWhite)
        ) { content() }
    }
}

/**
 * Maps each availability state to the status text shown under a server's name. The when is
 * exhaustive, so a new state must be given a label here.
 */
private fun availabilityLabel(availability: ServerAvailability): String = when (availability) {
    ServerAvailability.UNTESTED -> "Not tried"
    ServerAvailability.CHECKING -> "Checking…"
    ServerAvailability.READY -> "Ready"
    ServerAvailability.NOT_FOUND -> "Unavailable"
}

/**
 * Colours match the labels above: grey for untried servers, gold while checking, green when ready
 * and red when unavailable.
 */
private fun availabilityColor(availability: ServerAvailability): Color = when (availability) {
    ServerAvailability.UNTESTED -> MutedSilver
    ServerAvailability.CHECKING -> YellowGold
    ServerAvailability.READY -> Color(0xFF46D369)
    ServerAvailability.NOT_FOUND -> CrimsonRed
}
