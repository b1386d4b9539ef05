package com.example

import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.printToString
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.io.File
import com.google.firebase.auth.FirebaseAuth
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.annotation.Config
import stubs.catalog.CatalogStubServer

/**
 * The README's start: starts the catalogue stand-in, opens MainActivity under Robolectric and
 * prints what the home screen shows, then signs in through the navbar with the local Google
 * account and prints it again, then starts again and prints the automatically signed-in home
 * screen; each screen is also saved under target/start/. Not part of the
 * test run (excluded in pom.xml).
 */
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w411dp-h891dp")
class StartApp {
    private val catalog = CatalogStubServer(CatalogStubServer.defaultDataFile())
    private val standIns = object : ExternalResource() {
        override fun before() {
            catalog.startAndPointApp()
            System.setProperty("globalflix.ads.scriptUrl", File("stubs/ads/banner.js").absoluteFile.toURI().toString())
            if (System.getProperty("globalflix.google.account") == null) {
                System.setProperty("globalflix.google.account", "viewer@localhost")
            }
        }

        override fun after() = catalog.stop()
    }
    private val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(standIns).around(compose)

    @Test
    fun start() {
        // the preview catalogue shows until the live one arrives
        compose.waitUntil(30_000) { compose.onAllNodes(hasText("Solaris Horizon")).fetchSemanticsNodes().isEmpty() }
        show("home")
        compose.onNodeWithTag("navbar_sign_in_button").performClick()
        compose.onNodeWithTag("auth_google").performClick()
        compose.waitUntil(10_000) { compose.onAllNodes(hasTestTag("user_avatar_button")).fetchSemanticsNodes().isNotEmpty() }
        show("home-signed-in")

        // a second start, as after a restart: Firebase has nobody signed in, the account stays
        // authorised, so the quiet sign-in brings the user back
        FirebaseAuth.getInstance().resetForTests()
        compose.activityRule.scenario.recreate()
        compose.waitUntil(10_000) { compose.onAllNodes(hasTestTag("user_avatar_button")).fetchSemanticsNodes().isNotEmpty() }
        show("second-start")
    }

    private fun show(name: String) {
        val screen = compose.onRoot(useUnmergedTree = true).printToString(maxDepth = Int.MAX_VALUE)
        println("===== $name =====\n$screen")
        File("target/start").apply { mkdirs() }.resolve("$name.txt").writeText(screen)
    }
}
