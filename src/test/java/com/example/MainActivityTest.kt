/*
 * Launches MainActivity through a Compose test rule and checks only that a node tagged home_screen
 * exists, proving the activity starts and composes its home screen.
 */
package com.example

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class MainActivityTest {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    @Test
    fun startsAndComposesTheHomeScreen() {
        compose.onNodeWithTag("home_screen").assertExists()
    }
}
