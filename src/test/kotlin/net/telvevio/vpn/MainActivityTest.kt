package net.telvevio.vpn

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.ConscryptMode

/**
 * The start: MainActivity as Android launches it, with Robolectric as the host. Every test class runs
 * with the JDK's TLS (ConscryptMode OFF): with Conscrypt, the API stand-in in this JVM resets the
 * handshake, and the two modes can't share one JVM.
 */
@RunWith(RobolectricTestRunner::class)
@ConscryptMode(ConscryptMode.Mode.OFF)
class MainActivityTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun launchShowsTheSignInFormAndBlankFieldsSendNoRequest() {
        rule.onNodeWithContentDescription("2HTVPN logo").assertIsDisplayed()
        rule.onNodeWithText("Sign in to 2HT Secure").assertIsDisplayed()

        rule.onNodeWithText("Username").performTextInput("alice")
        rule.onNodeWithText("SIGN IN").performClick()

        rule.onNodeWithText("Enter your username and password.").assertIsDisplayed()
        rule.onNodeWithText("SIGN IN").assertIsEnabled()
        assertNull(sessionPrefs().getString("bearer_token", null))
    }
}
