/*
 * Signs in, presses the VPN buttons, and checks both the screen text and the Config held by the
 * activity's GoBackend, which is read by reflection through the private "backend" field.
 * Robolectric shadows provide the rest of the device: ShadowPackageManager holds the installed
 * players, ShadowVpnService.setPrepareResult decides whether connecting must first start the
 * consent activity, and the shadow ConnectivityManager lets a test deliver network changes to the
 * app's callbacks. Compose text matchers compare whole labels, so waiting for "PROTECTED" is not
 * satisfied by "NOT PROTECTED".
 */
package net.telvevio.vpn

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.wireguard.android.backend.GoBackend
import com.wireguard.android.backend.Tunnel
import com.wireguard.config.Config
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.ConscryptMode
import org.robolectric.shadows.ShadowNetwork
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowVpnService

/** Connect, disconnect and keep the tunnel, through the GoBackend stand-in and the API stand-in. */
@RunWith(RobolectricTestRunner::class)
@ConscryptMode(ConscryptMode.Mode.OFF)
class VpnTest {
    /**
     * The rule is empty because launchSignedIn and ActivityScenario.launch start the activity
     * themselves.
     */
    @get:Rule
    val rule = createEmptyComposeRule()

    @Before
    fun setUp() {
        ApiStandIn.ensureStarted()
        // The user has given the VPN consent already; Robolectric's default asks for it.
        ShadowVpnService.setPrepareResult(null)
    }

    private fun installPlayer(packageName: String) {
        val packageManager = ApplicationProvider.getApplicationContext<Context>().packageManager
        // Registers the package with ShadowPackageManager, so a lookup of this package name finds
        // it installed; a test that installs none gets the refusal checked below.
        shadowOf(packageManager).installPackage(PackageInfo().also {
            it.packageName = packageName
            it.applicationInfo = ApplicationInfo().also { info -> info.packageName = packageName }
        })
    }

    private fun connect() {
        rule.onNodeWithText("CONNECT VPN").performClick()
        rule.waitForText("PROTECTED")
    }

    /** The config that the backend holds: null while the tunnel is down. */
    private fun tunnelConfig(scenario: ActivityScenario<MainActivity>): Config? {
        var config: Config? = null
        // onActivity runs its block on the main thread and returns only after the block finishes,
        // so config is set before it is returned.
        scenario.onActivity { config = field(field(it, "backend")!!, "currentConfig") as Config? }
        return config
    }

    @Test
    fun connectBringsTheTunnelUpForTheInstalledPlayerAlone() {
        installPlayer("net.telvevio.twohtv.tv")
        rule.launchSignedIn("alice").use { scenario ->
            connect()
            rule.onNodeWithText("Your connection is protected.").assertIsDisplayed()
            // Only the TV package was installed, so the tunnel's included applications must be
            // exactly that one name, not both names in TWO_HTV_PACKAGES.
            assertEquals(setOf("net.telvevio.twohtv.tv"), tunnelConfig(scenario)!!.`interface`.includedApplications)
        }
    }

    private fun answerConsent(scenario: ActivityScenario<MainActivity>, answer: Int) {
        // Polls, without removing anything, until the activity has started an activity for result
        // (the consent request). nextStartedActivityForResult then takes that intent, and
        // receiveResult hands the answer back to the activity as its result.
        rule.waitUntil(15_000) {
            var asked = false
            scenario.onActivity { asked = shadowOf(it).peekNextStartedActivityForResult() != null }
            asked
        }
        scenario.onActivity {
            shadowOf(it).receiveResult(shadowOf(it).nextStartedActivityForResult.intent, answer, null)
        }
    }

    @Test
    fun consentRefusedLeavesTheTunnelDownAndGrantedBringsItUp() {
        installPlayer("net.telvevio.twohtv")
        // A non-null intent from VpnService.prepare means consent is still needed, so each connect
        // starts that intent.
        ShadowVpnService.setPrepareResult(Intent("android.net.VpnService"))
        rule.launchSignedIn("alice").use { scenario ->
            rule.onNodeWithText("CONNECT VPN").performClick()
            answerConsent(scenario, Activity.RESULT_CANCELED)
            rule.waitForText("VPN permission was not granted.")
            // Else each resume after the dialog would ask again.
            assertFalse(sessionPrefs().getBoolean("vpn_desired_connected", true))
            rule.onNodeWithText("CONNECT VPN").performClick()
            // The second connect asks again, because prepare still returns the intent; this time
            // the grant lets the tunnel come up.
            answerConsent(scenario, Activity.RESULT_OK)
            rule.waitForText("PROTECTED")
        }
    }

    @Test
    fun connectWithNoPlayerInstalledIsRefused() {
        rule.launchSignedIn("alice").use { scenario ->
            rule.onNodeWithText("CONNECT VPN").performClick()
            rule.waitForText("Invalid VPN configuration: No supported 2HTV player is installed.")
            // The refused connect leaves the backend with no config.
            assertNull(tunnelConfig(scenario))
        }
    }

    @Test
    fun connectForAnAccountWithoutServiceGoesBackToSignIn() {
        installPlayer("net.telvevio.twohtv")
        rule.launchSignedIn("carol").use {
            // The test expects a failed connect for carol to drop the saved token and return to
            // the form; the token is checked after the scenario closes.
            rule.onNodeWithText("CONNECT VPN").performClick()
            rule.waitForText("Sign in to 2HT Secure")
        }
        assertNull(sessionPrefs().getString("bearer_token", null))
    }

    @Test
    fun disconnectTakesTheTunnelDown() {
        installPlayer("net.telvevio.twohtv")
        rule.launchSignedIn("bob").use { scenario ->
            connect()
            rule.onNodeWithText("DISCONNECT VPN").performClick()
            rule.waitForText("VPN disconnected")
            rule.onNodeWithText("NOT PROTECTED").assertIsDisplayed()
            // Once the tunnel is down, the backend's config is cleared to null.
            assertNull(tunnelConfig(scenario))
        }
    }

    @Test
    fun aNewLaunchBringsTheWantedTunnelBackUp() {
        installPlayer("net.telvevio.twohtv")
        // This connect leaves vpn_desired_connected set, so the next launch tries to bring the
        // tunnel back.
        rule.launchSignedIn("bob").use { connect() }
        // This time the system asks for the consent again, which holds the reconnect in view.
        ShadowVpnService.setPrepareResult(Intent("android.net.VpnService"))
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            rule.waitForText("Restoring VPN connection...")
            answerConsent(scenario, Activity.RESULT_OK)
            rule.waitForText("PROTECTED")
            // The restored tunnel again carries only the installed player.
            assertEquals(setOf("net.telvevio.twohtv"), tunnelConfig(scenario)!!.`interface`.includedApplications)
        }
    }

    @Test
    fun aValidatedNetworkReconnectsATunnelThatWentDown() {
        installPlayer("net.telvevio.twohtv")
        rule.launchSignedIn("alice").use { scenario ->
            connect()
            // The system drops the tunnel, as it may when the network changes under it.
            scenario.onActivity { (field(it, "backend") as GoBackend).setState(field(it, "tunnel") as Tunnel, Tunnel.State.DOWN, null) }
            rule.waitForText("NOT PROTECTED")
            scenario.onActivity {
                // A capability set with INTERNET and VALIDATED is handed, for a Network with id 1,
                // to every callback registered with the shadow ConnectivityManager; the tunnel
                // comes back only if one of the app's callbacks reacts to it.
                val capabilities = ShadowNetworkCapabilities.newInstance()
                shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
                shadowOf(it.getSystemService(ConnectivityManager::class.java)).networkCallbacks
                    .forEach { callback -> callback.onCapabilitiesChanged(ShadowNetwork.newInstance(1), capabilities) }
            }
            rule.waitForText("PROTECTED")
        }
    }
}
