/*
 * Exercises WatchlistRepository against FirebaseAuth and the "(default)" Firestore instance. Each
 * test signs a user in with a Google credential, writes through the repository, and reads back the
 * first value of its observe flows. reset runs after every test and clears both auth and
 * Firestore, so no user or stored entry carries into the next test. The tests cover toggling a
 * watchlist entry, how watched progress is ordered and overwritten, and failure when no user or a
 * different uid is used.
 */
package com.example.data

import android.util.Base64
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.GoogleAuthProvider
import com.google.firebase.firestore.FirebaseFirestore
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.tasks.await
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class WatchlistRepositoryTest {
    private val auth = FirebaseAuth.getInstance()
    /**
     * Shares the auth instance, so the repository sees whichever user signIn leaves signed in.
     */
    private val repository = WatchlistRepository(FirebaseFirestore.getInstance("(default)"), auth)
    private val solaris = FallbackCatalog.items[0]
    private val neon = FallbackCatalog.items[1]

    @After
    fun reset() {
        auth.resetForTests()
        FirebaseFirestore.resetForTests()
    }

    private fun signIn(uid: String): String = runBlocking {
        val payload = """{"sub":"$uid","email":"$uid@example.test","name":"$uid"}""".toByteArray()
        // The token has three dot-separated parts. The claims JSON is base64url-encoded without
        // padding or line breaks into the middle part, and the last part is empty.
        val token = "e30." + Base64.encodeToString(payload, Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP) + "."
        // await suspends until the sign-in task completes. The uid it returns is the one every
        // repository call in the test must pass.
        auth.signInWithCredential(GoogleAuthProvider.getCredential(token, null)).await().user!!.uid
    }

    @Test
    fun addsListsAndRemovesAWatchlistEntry() = runBlocking {
        val uid = signIn("viewer")
        // With currentlySaved = false the toggle adds the entry and reports true. With true it
        // removes the entry and reports false.
        assertEquals(Result.success(true), repository.toggleWatchlist(uid, solaris, currentlySaved = false))
        val listed = repository.observeWatchlist(uid).first()
        assertEquals(listOf(solaris.id), listed.map { it.mediaId })
        // The stored entry's id equals the media id, and it gets a creation timestamp.
        assertEquals(solaris.id, listed[0].id)
        assertEquals(solaris.title, listed[0].title)
        assertTrue(listed[0].createdAt != null)

        assertEquals(Result.success(false), repository.toggleWatchlist(uid, solaris, currentlySaved = true))
        assertEquals(emptyList<Any>(), repository.observeWatchlist(uid).first())
    }

    @Test
    fun listsWatchedProgressLatestFirst() = runBlocking {
        val uid = signIn("viewer")
        repository.recordWatchedProgress(uid, solaris, positionMs = 1_000, durationMs = 9_000).getOrThrow()
        // The sleeps give each write a later time. The third write, solaris at 4_000 ms, must
        // therefore sort first and replace the earlier 1_000 ms entry rather than add a second
        // row.
        Thread.sleep(5)
        repository.recordWatchedProgress(uid, neon, positionMs = 2_000, durationMs = 8_000, season = 2, episode = 3).getOrThrow()
        Thread.sleep(5)
        repository.recordWatchedProgress(uid, solaris, positionMs = 4_000, durationMs = 9_000).getOrThrow()

        val watched = repository.observeWatched(uid).first()
        assertEquals(listOf(solaris.id, neon.id), watched.map { it.media.id })
        assertEquals(4_000L, watched[0].positionMs)
        assertEquals(2 to 3, watched[1].season to watched[1].episode)
        assertTrue(watched[0].watchedAtMs >= watched[1].watchedAtMs)
    }

    @Test
    fun refusesWithNobodySignedInOrAnotherUser() = runBlocking {
        // No one is signed in yet, so both the write and the flow fail.
        assertTrue(repository.toggleWatchlist("viewer", solaris, currentlySaved = false).isFailure)
        assertTrue(runCatching { repository.observeWatchlist("viewer").first() }.isFailure)
        val uid = signIn("viewer")
        // Writing under a uid other than the signed-in one fails, and nothing is stored for the
        // signed-in user.
        assertTrue(repository.recordWatchedProgress("someone-else", solaris).isFailure)
        assertTrue(repository.observeWatched(uid).first().isEmpty())
    }
}
