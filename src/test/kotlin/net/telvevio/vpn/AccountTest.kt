/*
 * Drives MainActivity under Robolectric through sign-in, restoring a saved session at launch, and
 * log-out. It checks the screen with the Compose rule, and checks the session through the
 * "2htvpn_session" preferences and the bootstrap.php status of the saved token. Tests that span
 * two launches pass state between them through those preferences: the bearer_token written during
 * one ActivityScenario is what the next launch in the same test reads.
 */
package net.telvevio.vpn

import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.runner.lifecycle.ActivityLifecycleCallback
import androidx.test.runner.lifecycle.ActivityLifecycleMonitorRegistry
import androidx.test.runner.lifecycle.Stage
import java.util.concurrent.CountDownLatch
import java.util.concurrent.ExecutorService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.ConscryptMode

/** Sign in, restore the session at launch, log out: against the API stand-in. */
@RunWith(RobolectricTestRunner::class)
@ConscryptMode(ConscryptMode.Mode.OFF)
class AccountTest {
    /**
     * The rule is empty so that it attaches to whichever activity ActivityScenario has launched,
     * which lets a test close one scenario and launch another.
     */
    @get:Rule
    val rule = createEmptyComposeRule()

    /**
     * ApiStandIn starts its server lazily, so only the first call in the JVM binds port 443; later
     * calls do nothing.
     */
    @Before
    fun startServer() = ApiStandIn.ensureStarted()

    @Test
    fun signInShowsTheAccountAndSavesTheToken() {
        rule.launchSignedIn("alice").use {
            rule.onNodeWithText("Active").assertIsDisplayed()
            rule.onNodeWithText("2").assertIsDisplayed()
        }
        // This runs after the scenario closes: a 200 shows the saved token is live on the server,
        // not only that the account screen was shown.
        assertEquals(200, ApiStandIn.bootstrapStatus(sessionPrefs().getString("bearer_token", null)!!))
    }

    @Test
    fun wrongPasswordShowsTheServersError() {
        ActivityScenario.launch(MainActivity::class.java).use {
            rule.signIn("alice", "wrong")
            rule.waitForText("Invalid username or password.")
            rule.onNodeWithText("Sign in to 2HT Secure").assertIsDisplayed()
        }
        assertNull(sessionPrefs().getString("bearer_token", null))
    }

    @Test
    fun aSavedSessionIsRestoredAtLaunchWithoutTheForm() {
        // Closing the first scenario leaves only bob's saved token, so the second launch must
        // reach the account screen from the preferences alone.
        rule.launchSignedIn("bob").close()
        ActivityScenario.launch(MainActivity::class.java).use {
            rule.waitForText("NOT PROTECTED")
            rule.onNodeWithText("1").assertIsDisplayed()
            rule.onAllNodesWithText("Sign in to 2HT Secure").assertCountEquals(0)
        }
    }

    @Test
    fun aRotationWhileTheSavedSessionIsCheckedDoesNotCrash() {
        rule.launchSignedIn("bob").close()
        // The first activity's check of the saved session answers just as the rotation stops it.
        val answer = CountDownLatch(1)
        // While the latch is closed, each activity's PRE_ON_CREATE queues a task that blocks one
        // of that activity's executor threads until the latch opens. The first activity's STOPPED,
        // reached during recreate, opens the latch and then waits through submit {}.get() until
        // the executor has run an empty task. Once the count is 0 the callback returns at once, so
        // the recreated activity runs unheld.
        val hold = ActivityLifecycleCallback { activity, stage ->
            if (answer.count == 0L) return@ActivityLifecycleCallback
            val executor = field(activity, "executor") as ExecutorService
            if (stage == Stage.PRE_ON_CREATE) executor.execute { answer.await() }
            if (stage == Stage.STOPPED) {
                answer.countDown()
                executor.submit {}.get()
            }
        }
        ActivityLifecycleMonitorRegistry.getInstance().addLifecycleCallback(hold)
        ActivityScenario.launch(MainActivity::class.java).use {
            it.recreate()
            rule.waitForText("NOT PROTECTED")
        }
        ActivityLifecycleMonitorRegistry.getInstance().removeLifecycleCallback(hold)
    }

    @Test
    fun logOutRevokesTheTokenAndALaunchWithItForgetsIt() {
        rule.launchSignedIn("alice").use {
            val token = sessionPrefs().getString("bearer_token", null)!!
            rule.onNodeWithText("LOG OUT").performClick()
            rule.waitForText("Sign in to 2HT Secure")
            assertNull(sessionPrefs().getString("bearer_token", null))
            assertEquals(401, ApiStandIn.bootstrapStatus(token))
            // commit() writes synchronously, so the relaunch below is sure to read the revoked
            // token and the wanted-VPN flag.
            sessionPrefs().edit().putString("bearer_token", token).putBoolean("vpn_desired_connected", true).commit()
        }
        ActivityScenario.launch(MainActivity::class.java).use {
            // The launch must find the token rejected and remove it by itself; waitUntil polls the
            // preferences for up to 15 seconds.
            rule.waitUntil(15_000) { !sessionPrefs().contains("bearer_token") }
            rule.onNodeWithText("Sign in to 2HT Secure").assertIsDisplayed()
        }
        // Because the default here is true, the test passes only if the flag is stored as false;
        // removing the key would fail it.
        assertFalse(sessionPrefs().getBoolean("vpn_desired_connected", true))
    }
}
