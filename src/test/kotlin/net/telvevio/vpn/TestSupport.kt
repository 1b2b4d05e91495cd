package net.telvevio.vpn

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import java.net.HttpURLConnection
import java.net.URL
import vpnservice.startApiServer

/** The API stand-in of stubs/vpn-service, started once for the test JVM. */
object ApiStandIn {
    private val server by lazy { startApiServer() }

    fun ensureStarted() {
        server
    }

    /** The status bootstrap.php gives this token, as the app would ask. */
    fun bootstrapStatus(token: String): Int {
        val connection = URL("https://vpn-service.example/api/bootstrap.php").openConnection() as HttpURLConnection
        connection.setRequestProperty("Authorization", "Bearer $token")
        return connection.responseCode.also { connection.disconnect() }
    }
}

fun sessionPrefs(): SharedPreferences =
    ApplicationProvider.getApplicationContext<Context>().getSharedPreferences("2htvpn_session", Context.MODE_PRIVATE)

fun ComposeTestRule.waitForText(text: String) =
    waitUntil(15_000) { onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

fun ComposeTestRule.signIn(username: String, password: String) {
    onNodeWithText("Username").performTextInput(username)
    onNodeWithText("Password").performTextInput(password)
    onNodeWithText("SIGN IN").performClick()
}

/** Launches MainActivity and signs in with the stand-in's password for the account. */
fun ComposeTestRule.launchSignedIn(username: String): ActivityScenario<MainActivity> {
    val scenario = ActivityScenario.launch(MainActivity::class.java)
    signIn(username, "$username-secret")
    waitForText("NOT PROTECTED")
    return scenario
}

/** A private field of the app's own code, read as the tests need it. */
fun field(owner: Any, name: String): Any? =
    owner.javaClass.getDeclaredField(name).apply { isAccessible = true }.get(owner)
