package com.example

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.printToString
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config

/**
 * The README's start: opens MainActivity under Robolectric and prints what the home screen shows,
 * also saved to target/start/home.txt. Not part of the test run (excluded in pom.xml).
 */
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w411dp-h891dp")
class StartApp {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    @Test
    fun start() {
        compose.waitForIdle()
        show("home")
    }

    private fun show(name: String) {
        val screen = compose.onRoot(useUnmergedTree = true).printToString(maxDepth = Int.MAX_VALUE)
        println("===== $name =====\n$screen")
        File("target/start").apply { mkdirs() }.resolve("$name.txt").writeText(screen)
    }
}
