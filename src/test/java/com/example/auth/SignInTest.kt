/*
 * Drives Google sign-in through MainActivity's UI. Each test picks the account the local provider
 * hands out by setting its ACCOUNT_SETTING property, then signs in from the navbar modal and reads
 * the shared FirebaseAuth instance to see who is signed in. Launching MainActivity again with
 * ActivityScenario stands for a new start, showing whether the quiet sign-in restores the user.
 */
package com.example.auth

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.example.MainActivity
import com.google.firebase.auth.FirebaseAuth
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config
import stubs.credentials.LocalGoogleAccountProvider

@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w411dp-h891dp")
class SignInTest {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    private val auth = FirebaseAuth.getInstance()

    /**
     * Runs after each test so the chosen account, the provider state and the Firebase user never
     * carry over; without it a test expecting a guest could inherit ada.
     */
    @After
    fun reset() {
        System.clearProperty(LocalGoogleAccountProvider.ACCOUNT_SETTING)
        LocalGoogleAccountProvider.reset()
        auth.resetForTests()
    }

    private fun signInThroughModal() {
        compose.onNodeWithTag("navbar_sign_in_button").performClick()
        compose.onNodeWithTag("auth_modal").assertIsDisplayed()
        compose.onNodeWithTag("auth_google").performClick()
        // Waits for either outcome, a Firebase user on success or an auth_error node on failure,
        // so the same helper serves the no-account test; it gives up after 5 seconds.
        compose.waitUntil(5_000) { auth.currentUser != null || compose.onAllNodesWithTagExists("auth_error") }
        compose.waitForIdle()
    }

    /**
     * fetchSemanticsNodes gives an empty list rather than failing when nothing matches, so this
     * can sit inside a wait condition.
     */
    private fun androidx.compose.ui.test.junit4.ComposeTestRule.onAllNodesWithTagExists(tag: String) =
        onAllNodes(androidx.compose.ui.test.hasTestTag(tag)).fetchSemanticsNodes().isNotEmpty()

    @Test
    fun modalSignInShowsTheUserInTheNavbar() {
        System.setProperty(LocalGoogleAccountProvider.ACCOUNT_SETTING, "ada@example.test")
        signInThroughModal()
        assertEquals("ada@example.test", auth.currentUser?.email)
        compose.onNodeWithTag("auth_modal").assertDoesNotExist()
        compose.onNodeWithTag("user_avatar_button").assertIsDisplayed()
        compose.onNodeWithText("ada").assertIsDisplayed()
    }

    @Test
    fun aSecondStartSignsInAutomatically() {
        System.setProperty(LocalGoogleAccountProvider.ACCOUNT_SETTING, "ada@example.test")
        signInThroughModal()
        // a new process: Firebase has nobody, the account stays authorised with the provider
        auth.resetForTests()
        // The account setting is kept, so only the quiet sign-in can bring a user back within the
        // 5 seconds.
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.waitUntil(5_000) { auth.currentUser != null }
        }
        assertEquals("ada@example.test", auth.currentUser?.email)
    }

    @Test
    fun signOutReturnsToGuestAndTheNextStartStaysAGuest() {
        System.setProperty(LocalGoogleAccountProvider.ACCOUNT_SETTING, "ada@example.test")
        signInThroughModal()
        compose.onNodeWithTag("user_avatar_button").performClick()
        compose.onNodeWithText("Sign out").performClick()
        compose.waitForIdle()
        assertNull(auth.currentUser)
        compose.onNodeWithTag("navbar_sign_in_button").assertIsDisplayed()
        // signing out cleared the credential state, so the quiet sign-in finds no account
        ActivityScenario.launch(MainActivity::class.java).use { compose.waitForIdle() }
        assertNull(auth.currentUser)
    }

    @Test
    fun withNoAccountTheModalShowsTheErrorAndTheUserStaysAGuest() {
        // No ACCOUNT_SETTING is set here, so the provider has no account and the helper returns
        // once auth_error appears.
        signInThroughModal()
        assertNull(auth.currentUser)
        compose.onNodeWithTag("auth_error").assertIsDisplayed()
        compose.onNodeWithTag("auth_close").performClick()
        compose.onNodeWithTag("auth_modal").assertDoesNotExist()
        compose.onNodeWithTag("navbar_sign_in_button").assertIsDisplayed()
    }
}
