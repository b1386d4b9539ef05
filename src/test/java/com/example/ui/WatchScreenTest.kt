/*
 * Drives the watch screen through MainActivity. Tests open a title from its home poster, then
 * check the URL the embed WebView loaded as server, season, episode or related title change, along
 * with the watchlist toggle, stored progress and playback of captured streams. The signIn rule
 * wraps the Compose rule: for SignedIn tests user u1 is signed in before the activity starts, and
 * auth and Firestore are reset after every test, marked or not. Progress is read back through a
 * separate WatchlistRepository on the same Firestore instance. The stream test serves resource
 * files over a loopback HTTP server and hands requests for them to the WebView's client.
 */
package com.example.ui

import android.os.Looper
import android.util.Base64
import android.webkit.WebView
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.assert
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performSemanticsAction
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.example.MainActivity
import com.example.data.FallbackCatalog
import com.example.data.WatchlistRepository
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.GoogleAuthProvider
import com.google.firebase.firestore.FirebaseFirestore
import com.sun.net.httpserver.HttpServer
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.rules.TestRule
import org.junit.runner.RunWith
import org.junit.runners.model.Statement
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.net.InetAddress
import java.net.InetSocketAddress
import java.time.Duration

/** Marks a test that runs with a user signed in (through the Firebase Auth stand-in) before the activity starts. */
@Retention(AnnotationRetention.RUNTIME)
@Target(AnnotationTarget.FUNCTION)
private annotation class SignedIn

@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w411dp-h891dp")
class WatchScreenTest {
    /**
     * Used both in the sign-in token and when reading progress back in watched, so the two always
     * refer to the same user.
     */
    private val uid = "u1"
    private val signIn = TestRule { base, description ->
        object : Statement() {
            override fun evaluate() {
                if (description.getAnnotation(SignedIn::class.java) != null) {
                    val payload = """{"sub":"$uid","email":"$uid@example.test","name":"$uid"}""".toByteArray()
                    // The sub claim carries uid. The claims JSON is base64url-encoded without
                    // padding or wrapping as the middle of three dot-separated parts.
                    val token = "e30." + Base64.encodeToString(payload, Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP) + "."
                    FirebaseAuth.getInstance().signInWithCredential(GoogleAuthProvider.getCredential(token, null))
                }
                try {
                    base.evaluate()
                } finally {
                    // Runs for every test, so no user or stored progress leaks into the next one.
                    FirebaseAuth.getInstance().resetForTests()
                    FirebaseFirestore.resetForTests()
                }
            }
        }
    }
    private val compose = createAndroidComposeRule<MainActivity>()

    /**
     * signIn is outermost, so the user exists before compose launches MainActivity.
     */
    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(signIn).around(compose)

    /**
     * A movie, a show with at least three episodes in season 2, and a title listed as related to
     * the movie.
     */
    private val movie = FallbackCatalog.items.first { it.id == "solaris-horizon" }
    private val show = FallbackCatalog.items.first { it.id == "crown-of-ashes" }
    private val other = FallbackCatalog.items.first { it.id == "neon-requiem" }

    /** Taps the title's poster on the home screen and checks the watch screen shows it. */
    private fun open(id: String) {
        // Polls up to 10 s until home_content is composed, then scrolls the lazy list so the
        // poster exists before the tap.
        compose.waitUntil(10_000) { compose.onAllNodesWithTag("home_content").fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithTag("home_content").performScrollToNode(hasTestTag("poster_$id"))
        // onFirst picks one when several posters carry the same tag.
        compose.onAllNodesWithTag("poster_$id").onFirst().performClick()
        assertWatching(FallbackCatalog.items.first { it.id == id }.title)
    }

    private fun assertWatching(title: String) {
        compose.waitForIdle()
        compose.onNodeWithTag("watch_screen").assertExists()
        // the title in the top bar (next to the back button) and over the backdrop
        compose.onAllNodes(hasText(title) and hasAnySibling(hasTestTag("watch_back"))).assertCountEquals(2)
    }

    private fun tap(tag: String) {
        // Scrolls the control into view in its container before clicking, since some controls sit
        // below the fold.
        compose.onNodeWithTag(tag).performScrollTo().performClick()
        compose.waitForIdle()
    }

    /** The signed-in user's watch progress, as stored through the Firestore stand-in. */
    private fun watched() = runBlocking { WatchlistRepository(FirebaseFirestore.getInstance("(default)")).observeWatched(uid).first() }

    /** The embed WebView (a Robolectric shadow). */
    private fun webView(): WebView {
        val found = webViews(compose.activity.window.decorView)
        // Exactly one WebView must be in the activity's view tree; none or several fails here.
        assertEquals("one embed WebView", 1, found.size)
        return found[0]
    }

    /** The URL the embed WebView last loaded. */
    private fun loadedUrl(): String? = shadowOf(webView()).lastLoadedUrl

    /** The embed page requests [url]: the request goes through the WebView's client as a page's would. */
    private fun pageRequests(url: String) {
        val view = webView()
        // Built as a sub-resource fetch: not the main frame, no user gesture, and a Referer equal
        // to the last loaded page, or empty if none.
        val request = webRequest(url, mainFrame = false, gesture = false, headers = mapOf("Referer" to loadedUrl().orEmpty()))
        // The return value is ignored; callers check how the screen reacts to the captured URL.
        shadowOf(view).webViewClient.shouldInterceptRequest(view, request)
        compose.waitForIdle()
    }

    /**
     * Checks the phone player took the stream ("Direct stream") and that it plays it to its end,
     * one second, which the screen records as the title's progress.
     */
    private fun assertDirectStreamPlaysThrough(id: String) {
        compose.onNodeWithText("Direct stream").assertExists()
        // Null until the player has written progress for this title.
        fun recorded() = watched().firstOrNull { it.media.id == id }
        // The player's threads run on the shadow clock, which moves as the main looper is idled.
        val deadline = System.currentTimeMillis() + 10_000
        // Loops until the stored position reaches 1000 ms or 10 s of wall time pass. Each pass
        // advances the shadow main looper 20 ms and sleeps 5 ms of real time, so a one-second
        // stream needs at least 50 passes.
        while ((recorded()?.positionMs ?: 0L) < 1000L && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            Thread.sleep(5)
        }
        // Fails here if nothing was recorded before the deadline.
        val entry = recorded()!!
        // The recorded duration is the one-second length of the served file, and the position must
        // reach it.
        assertEquals(1000L, entry.durationMs)
        assertTrue("played to the end", entry.positionMs >= entry.durationMs)
        compose.onNodeWithText("Direct stream").assertExists()
    }

    @Test
    fun posterTapOpensTheWatchScreenForThatTitle() {
        open(movie.id)
        // A movie opens on server 0, with the single-argument URL.
        assertEquals(movie.buildEmbedUrl(0), loadedUrl())
    }

    @Test
    fun serverChangeLoadsThatServersEmbed() {
        open(movie.id)
        tap("server_1")
        // After a server change the test expects the movie URL with season 1 and episode 1 passed
        // explicitly.
        assertEquals(movie.buildEmbedUrl(1, 1, 1), loadedUrl())
        tap("server_2")
        assertEquals(movie.buildEmbedUrl(2, 1, 1), loadedUrl())
    }

    @Test
    fun seasonAndEpisodeChangesLoadThatEpisode() {
        open(show.id)
        // A show opens on server 0 at season 1 episode 1. Each tap changes one argument, and the
        // server change keeps season 2 episode 3.
        assertEquals(show.buildEmbedUrl(0, 1, 1), loadedUrl())
        tap("season_2")
        assertEquals(show.buildEmbedUrl(0, 2, 1), loadedUrl())
        tap("episode_3")
        assertEquals(show.buildEmbedUrl(0, 2, 3), loadedUrl())
        tap("server_1")
        assertEquals(show.buildEmbedUrl(1, 2, 3), loadedUrl())
    }

    @Test
    @SignedIn
    fun progressIsRecordedAndResumed() {
        open(show.id)
        tap("season_2")
        tap("episode_3")
        // Leaving and reopening the same show must resume at season 2 episode 3, both in the
        // loaded URL and in the stored entry.
        tap("watch_back")
        compose.onNodeWithTag("home_content").assertExists()
        open(show.id)
        assertEquals(show.buildEmbedUrl(0, 2, 3), loadedUrl())
        val entry = watched().first { it.media.id == show.id }
        assertEquals(2 to 3, entry.season to entry.episode)
    }

    @Test
    fun relatedTapOpensThatTitle() {
        open(movie.id)
        // Invokes the click action directly, without scrolling the related item into view.
        compose.onNodeWithTag("related_${other.id}").performSemanticsAction(SemanticsActions.OnClick)
        assertWatching(other.title)
        assertEquals(other.buildEmbedUrl(0), loadedUrl())
    }

    @Test
    fun watchlistToggleChangesItsState() {
        open(movie.id)
        // The label flips on each tap and is back to its first text after two taps.
        compose.onNodeWithTag("watch_watchlist_toggle").assert(hasText("Add to My List"))
        tap("watch_watchlist_toggle")
        compose.onNodeWithTag("watch_watchlist_toggle").assert(hasText("In My List"))
        tap("watch_watchlist_toggle")
        compose.onNodeWithTag("watch_watchlist_toggle").assert(hasText("Add to My List"))
    }

    @Test
    @SignedIn
    fun capturedStreamsPlayInExoPlayer() {
        // streams/tone.mp4 is one second of a 440 Hz tone, 16-bit PCM in a fragmented MP4, and
        // streams/tone.mpd a DASH manifest over it.
        val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
        server.createContext("/") { exchange ->
            val body = javaClass.getResourceAsStream("/streams/" + exchange.requestURI.path.substringAfterLast('/'))!!.readBytes()
            // The exact body length is sent as the content length.
            exchange.sendResponseHeaders(200, body.size.toLong())
            exchange.responseBody.use { it.write(body) }
        }
        server.start()
        try {
            val base = "http://127.0.0.1:${server.address.port}/streams"
            open(movie.id)
            // Before a stream is captured the screen shows the web player. After the page requests
            // the media URL, the phone player takes over.
            compose.onNodeWithText("Web player").assertExists()
            pageRequests("$base/tone.mp4")
            assertDirectStreamPlaysThrough(movie.id)
            // Each tap steps the boost +12dB, then +20dB, then back to 0dB, so three taps end
            // where they started.
            listOf("+12dB", "+20dB", "0dB").forEach {
                tap("audio_boost")
                compose.onNodeWithTag("audio_boost").assert(hasText("Boost $it"))
            }
            // another title's embed page captures a DASH manifest
            compose.onNodeWithTag("related_${other.id}").performSemanticsAction(SemanticsActions.OnClick)
            assertWatching(other.title)
            compose.onNodeWithText("Web player").assertExists()
            pageRequests("$base/tone.mpd")
            assertDirectStreamPlaysThrough(other.id)
        } finally {
            // Stops at once, without waiting for open exchanges.
            server.stop(0)
        }
    }
}
