/*
 * Runs sign-in and a WireGuard VPN from one screen. It logs in over HTTPS for a bearer token,
 * fetches a tunnel config, limits that config to the installed player packages and raises the
 * tunnel through GoBackend. Every network request and backend state call runs on one worker
 * thread. Each result is posted back with runOnUiThread into the Compose state fields that decide
 * which card TwoHtVpnApp draws. The token and a "desired connected" flag persist in
 * SharedPreferences, so restoreSession, onResume and the network callback can bring the tunnel
 * back through syncTunnelState.
 */
package net.telvevio.vpn

import android.content.SharedPreferences
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.VpnService
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.wireguard.android.backend.GoBackend
import com.wireguard.android.backend.Tunnel
import com.wireguard.config.Config
import java.io.ByteArrayInputStream
import java.net.HttpURLConnection
import java.net.URL
import java.nio.charset.StandardCharsets
import java.util.concurrent.Executors
import net.telvevio.vpn.ui.theme._2HTVPNTheme
import org.json.JSONObject

class MainActivity : ComponentActivity() {
    /**
     * A single worker thread runs the blocking work in the order it was queued. For example, a
     * logout queued behind a config fetch waits for that fetch to finish.
     */
    private val executor = Executors.newSingleThreadExecutor()
    /**
     * Assigned once in onCreate. bringTunnelUp and disconnectVpn dereference it without a null
     * check, so they rely on onCreate having already run.
     */
    private var backend: GoBackend? = null
    /**
     * Holds a parsed config only while the system VPN-consent dialog is open. The permission
     * launcher takes it and clears it on either outcome, and logout also clears it.
     */
    private var pendingConfig: Config? = null

    /**
     * This private preferences file holds the bearer_token string and the vpn_desired_connected
     * flag. It is lazy so that getSharedPreferences runs only once the Activity has a usable
     * context.
     */
    private val sessionPrefs: SharedPreferences by lazy {
        getSharedPreferences("2htvpn_session", MODE_PRIVATE)
    }

    private fun saveSessionToken(token: String) {
        // apply writes to disk in the background, but the in-memory value is visible at once to
        // later getString calls, such as the one in logout.
        sessionPrefs.edit().putString("bearer_token", token).apply()
    }

    private fun clearSavedSession() {
        sessionPrefs.edit().remove("bearer_token").apply()
    }

    /**
     * Checks a saved token with the server on the worker thread. If the account is still
     * authenticated and entitled, it rebuilds loginResult from the response's service block, so
     * the user skips the sign-in form. That success then lets syncTunnelState reconnect a tunnel
     * the user wanted up.
     */
    private fun restoreSession() {
        val token = sessionPrefs.getString("bearer_token", null)
        // With no saved token, no request is made: loading stays false and the sign-in form
        // appears.
        if (token.isNullOrBlank()) return
        // This is set on the main thread during onCreate, so the first frame already shows the
        // spinner and disabled sign-in controls.
        loading = true
        executor.execute {
            var connection: HttpURLConnection? = null
            try {
                val url = URL("https://vpn-service.example/api/bootstrap.php")
                connection = url.openConnection() as HttpURLConnection
                connection.requestMethod = "GET"
                connection.connectTimeout = 10000
                connection.readTimeout = 15000
                connection.useCaches = false
                connection.setRequestProperty("Accept", "application/json")
                connection.setRequestProperty("Authorization", "Bearer " + token)
                val responseCode = connection.responseCode
                // A non-2xx body comes from errorStream, which can be null, hence the safe calls
                // and orEmpty. An empty body becomes an empty JSONObject, so every opt lookup
                // falls back to its default.
                val stream = if (responseCode in 200..299) connection.inputStream else connection.errorStream
                val text = stream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() }.orEmpty()
                val data = if (text.isNotBlank()) JSONObject(text) else JSONObject()
                val authenticated = data.optBoolean("authenticated", false)
                val entitled = data.optBoolean("entitled", false)
                // A definite rejection wipes both the token and the desired flag. That means 401,
                // 403, or a 200 that says authenticated but not entitled. Example: 200 with
                // authenticated=true and entitled=false clears the session, whereas a 500 only
                // shows the form.
                if (responseCode == 401 || responseCode == 403 || (responseCode == 200 && authenticated && !entitled)) {
                    clearSavedSession()
                    setVpnDesiredConnected(false)
                    runOnUiThread {
                        loading = false
                        loginResult = null
                    }
                    return@execute
                }
                // Any other failure, such as a 5xx or success=false, returns to the sign-in form
                // but keeps the saved token, so the next launch tries again.
                if (responseCode != 200 || !data.optBoolean("success", false) || !authenticated || !entitled) {
                    runOnUiThread {
                        loading = false
                        loginResult = null
                    }
                    return@execute
                }
                // If service is absent, all three fields become null. If it is present but lacks a
                // key, optInt yields 0 and vpn_status falls back to Unknown.
                val service = data.optJSONObject("service")
                // The rebuilt result reuses the saved token and carries no error, so the UI treats
                // it exactly like a fresh successful login.
                val result = LoginResult(
                    true,
                    token,
                    service?.optInt("vpn_service_id"),
                    service?.optString("vpn_status", "Unknown"),
                    service?.optInt("active_2htv_services"),
                    null
                )
                runOnUiThread {
                    loading = false
                    loginResult = result
                    // This runs after loginResult is assigned, because syncTunnelState only
                    // reconnects when loginResult reports success.
                    syncTunnelState()
                }
            } catch (_: Exception) {
                runOnUiThread {
                    loading = false
                    loginResult = null
                }
            } finally {
                connection?.disconnect()
            }
        }
    }

    /**
     * These fields are Compose snapshot state. Workers change them only inside runOnUiThread, so
     * every write happens on the main thread, and TwoHtVpnApp recomposes from them.
     */
    private var loading by mutableStateOf(false)
    /**
     * null shows the sign-in form. success=false shows the form with its error. success=true shows
     * the status card.
     */
    private var loginResult by mutableStateOf<LoginResult?>(null)
    /**
     * True while a connect, disconnect or logout is in flight. It disables the buttons and
     * suppresses automatic reconnects and status overwrites.
     */
    private var vpnBusy by mutableStateOf(false)
    private var vpnConnected by mutableStateOf(false)
    /**
     * Status line under the buttons. When it is null, the UI falls back to its own default text.
     */
    private var vpnMessage by mutableStateOf<String?>(null)

    /**
     * This is the one Tunnel identity passed to every GoBackend call. The backend reports
     * transitions through onStateChange.
     */
    private val tunnel = object : Tunnel {
        override fun getName(): String = "2HTVPN"

        override fun onStateChange(newState: Tunnel.State) {
            runOnUiThread {
                // Every state other than UP counts as disconnected. Clearing vpnBusy here can end
                // the spinner before the call that started the change has returned.
                vpnConnected = newState == Tunnel.State.UP
                vpnBusy = false
                vpnMessage = if (newState == Tunnel.State.UP) "VPN connected" else "VPN disconnected"
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Created before restoreSession and setContent, so any tunnel call triggered later finds a
        // backend.
        backend = GoBackend(applicationContext)
        connectivityManager = getSystemService(ConnectivityManager::class.java)
        // A failed registration is tolerated: the app still works, but it skips resyncing on
        // network changes. The flag tells onDestroy whether to unregister.
        networkCallbackRegistered = try {
            connectivityManager.registerDefaultNetworkCallback(networkCallback)
            true
        } catch (_: Exception) {
            false
        }
        // Starts the token check before the first frame, so a returning user goes straight to the
        // status card once the check succeeds.
        restoreSession()
        setContent {
            _2HTVPNTheme {
                Surface(
                    modifier = Modifier.fillMaxSize(),
                    color = MaterialTheme.colorScheme.background
                ) {
                    TwoHtVpnApp()
                }
            }
        }
    }

    /**
     * Reads the tunnel's real state from the backend. If the user wants the VPN, is signed in and
     * nothing is in progress, it reconnects by fetching a fresh config. Does nothing when no
     * backend exists, or once onDestroy has shut the executor down.
     */
    private fun syncTunnelState() {
        val manager = backend ?: return
        if (executor.isShutdown) return
        executor.execute {
            try {
                // getState talks to the backend, so it runs on the worker. Only the boolean result
                // is carried back to the main thread.
                val connected = manager.getState(tunnel) == Tunnel.State.UP
                runOnUiThread {
                    vpnConnected = connected
                    // An automatic reconnect needs all four conditions: tunnel down, nothing in
                    // flight, the saved intent, and a successful login. Example: after
                    // restoreSession succeeds with vpn_desired_connected=true and the tunnel reads
                    // DOWN, requestVpnConnection fetches a fresh config.
                    if (!connected && !vpnBusy && isVpnDesiredConnected() && loginResult?.success == true) {
                        requestVpnConnection()
                        // Assigned after requestVpnConnection, so it replaces that method's
                        // "Retrieving" text while the fetch runs.
                        vpnMessage = "Restoring VPN connection..."
                    } else if (!vpnBusy) {
                        vpnMessage = if (connected) "VPN connected" else "VPN disconnected"
                    }
                }
            } catch (_: Exception) {
                runOnUiThread {
                    // A failed query must not override the state that a connect or disconnect in
                    // progress will report.
                    if (!vpnBusy) {
                        vpnConnected = false
                        vpnMessage = "Unable to determine VPN status."
                    }
                }
            }
        }
    }

    /**
     * It is registered as a field initializer because androidx requires registerForActivityResult
     * before the Activity reaches STARTED.
     */
    private val vpnPermissionLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        if (result.resultCode == RESULT_OK) {
            // The config is taken and cleared before use, so a later result cannot reuse a stale
            // one.
            val config = pendingConfig
            pendingConfig = null
            if (config != null) {
                bringTunnelUp(config)
            } else {
                // Reached when consent is granted but no config is pending, for example after
                // logout has cleared it.
                vpnBusy = false
                vpnMessage = "VPN configuration is unavailable."
            }
        } else {
            pendingConfig = null
            // Else every resume after the dialog would reconnect and ask again.
            setVpnDesiredConnected(false)
            vpnBusy = false
            vpnMessage = "VPN permission was not granted."
        }
    }

    // Limits the tunnel to the installed 2HTV player apps.
    private fun applyAppSplitTunnel(rawConfig: String): String {
        // getApplicationInfo throws for a package that is not installed, so each entry of
        // TWO_HTV_PACKAGES is kept only if the lookup succeeds.
        val installedPackages = TWO_HTV_PACKAGES.filter { packageName ->
            try {
                packageManager.getApplicationInfo(packageName, 0)
                true
            } catch (_: Exception) {
                false
            }
        }
        // Without an installed target the tunnel would carry no app. This exception is caught in
        // requestVpnConnection and shown as an invalid-configuration message.
        if (installedPackages.isEmpty()) {
            throw IllegalStateException("No supported 2HTV player is installed.")
        }

        // Drops every IncludedApplications line the server sent, so the client's list is the only
        // one. The match ignores case and leading whitespace.
        val withoutExistingApplicationRules = rawConfig
            .lineSequence()
            .filterNot { line ->
                line.trim().startsWith("IncludedApplications", ignoreCase = true)
            }
            .joinToString("\n")

        // The header check is exact and case-sensitive, so a section header spelled any other way
        // fails here.
        if (!withoutExistingApplicationRules.contains("[Interface]")) {
            throw IllegalStateException("WireGuard Interface section is missing.")
        }

        // Only the first [Interface] gets the new line, directly after its header. Example: with
        // a.b and c.d installed, "[Interface]\nPrivateKey = x" becomes
        // "[Interface]\nIncludedApplications = a.b, c.d\nPrivateKey = x".
        return withoutExistingApplicationRules.replaceFirst(
            "[Interface]",
            "[Interface]\nIncludedApplications = " + installedPackages.joinToString(", ")
        )
    }

    /**
     * The connect flow: it records the user's intent and fetches the config on the worker. Back on
     * the main thread it narrows the config to the installed apps, parses it, and then either asks
     * for VPN consent or raises the tunnel.
     */
    private fun requestVpnConnection() {
        // The intent is saved before the session check, so it persists even when this call returns
        // early below.
        setVpnDesiredConnected(true)
        val result = loginResult
        val token = result?.token
        if (result == null || !result.success || token.isNullOrBlank()) {
            vpnMessage = "Please sign in again."
            return
        }
        vpnBusy = true
        vpnMessage = "Retrieving VPN configuration..."
        // fetchVpnConfig posts this callback to the main thread, so UI fields, VpnService.prepare
        // and the launcher can be used directly.
        fetchVpnConfig(token) { configResult ->
            if (!configResult.success) {
                val status = configResult.httpStatus
                // An authorization failure ends the session. The tunnel is forced down on the
                // worker, then the UI returns to sign-in. setState errors are ignored because the
                // only aim is that the tunnel ends up down.
                if (status == 401 || status == 403) {
                    setVpnDesiredConnected(false)
                    clearSavedSession()
                    executor.execute {
                        try {
                            backend?.setState(tunnel, Tunnel.State.DOWN, null)
                        } catch (_: Exception) {
                        }
                        runOnUiThread {
                            vpnConnected = false
                            vpnBusy = false
                            loginResult = null
                            vpnMessage = "Your session is no longer authorized. Please sign in again."
                        }
                    }
                    return@fetchVpnConfig
                }
                // Other failures keep the session and show the server's error text, or a default
                // when there is none.
                vpnBusy = false
                vpnMessage = configResult.error ?: "Unable to retrieve VPN configuration."
                return@fetchVpnConfig
            }
            val rawConfig = configResult.config
            // A success response without a config key gives an empty string from optString, which
            // is caught here.
            if (rawConfig.isNullOrBlank()) {
                vpnBusy = false
                vpnMessage = "VPN configuration is empty."
                return@fetchVpnConfig
            }
            try {
                val wireGuardText = applyAppSplitTunnel(rawConfig)
                // Config.parse reads from a stream, so the text is wrapped as UTF-8 bytes. Parse
                // errors fall through to the catch below.
                val config = ByteArrayInputStream(wireGuardText.toByteArray(StandardCharsets.UTF_8)).use { input ->
                    Config.parse(input)
                }
                // prepare returns an Intent when the user has not yet allowed this app to run a
                // VPN, and null once consent already exists.
                val intent = VpnService.prepare(this)
                if (intent != null) {
                    // Parked until the consent result reaches vpnPermissionLauncher, which raises
                    // the tunnel or reports the refusal.
                    pendingConfig = config
                    vpnPermissionLauncher.launch(intent)
                } else {
                    bringTunnelUp(config)
                }
            } catch (e: Exception) {
                vpnBusy = false
                vpnMessage = "Invalid VPN configuration: ${e.message ?: "Unknown error"}"
            }
        }
    }

    /**
     * Best-effort server logout that sends an empty JSON object. Every error is swallowed, so
     * local logout continues regardless. It blocks on the network and is only called from the
     * worker, inside logout.
     */
    private fun revokeServerSession(token: String) {
        var connection: HttpURLConnection? = null
        try {
            val url = URL("https://vpn-service.example/api/logout.php")
            connection = url.openConnection() as HttpURLConnection
            connection.requestMethod = "POST"
            connection.connectTimeout = 10000
            connection.readTimeout = 15000
            connection.useCaches = false
            connection.doOutput = true
            connection.setRequestProperty("Accept", "application/json")
            connection.setRequestProperty("Authorization", "Bearer " + token)
            connection.setRequestProperty("Content-Type", "application/json")
            connection.outputStream.use { output ->
                output.write("{}".toByteArray(StandardCharsets.UTF_8))
            }
            // Reading responseCode makes the request complete; the value itself is discarded.
            connection.responseCode
        } catch (_: Exception) {
        } finally {
            connection?.disconnect()
        }
    }

    /**
     * The token is read before queuing. The worker then revokes it, drops the tunnel and clears
     * the saved token, in that order. UI state is reset only after all three steps are done.
     */
    private fun logout() {
        // The flag is cleared and vpnBusy set first, so neither a resume nor a network callback
        // reconnects during logout.
        setVpnDesiredConnected(false)
        vpnBusy = true
        vpnMessage = "Logging out..."
        val token = sessionPrefs.getString("bearer_token", null)
        executor.execute {
            if (!token.isNullOrBlank()) {
                revokeServerSession(token)
            }
            try {
                backend?.setState(tunnel, Tunnel.State.DOWN, null)
            } catch (_: Exception) {
            }
            clearSavedSession()
            runOnUiThread {
                pendingConfig = null
                vpnConnected = false
                vpnBusy = false
                vpnMessage = null
                loginResult = null
            }
        }
    }

    /**
     * The busy state and message are set on the calling main thread, so progress shows before the
     * worker picks up the task.
     */
    private fun bringTunnelUp(config: Config) {
        vpnBusy = true
        vpnMessage = "Connecting..."
        executor.execute {
            try {
                // setState blocks until the backend finishes or throws. onStateChange on tunnel
                // may write the same fields as well.
                backend!!.setState(tunnel, Tunnel.State.UP, config)
                runOnUiThread {
                    vpnConnected = true
                    vpnBusy = false
                    vpnMessage = "VPN connected"
                }
            } catch (e: Exception) {
                runOnUiThread {
                    vpnConnected = false
                    vpnBusy = false
                    vpnMessage = "VPN connection failed: ${e.message ?: "Unknown error"}"
                }
            }
        }
    }

    private fun disconnectVpn() {
        // Clears the intent first, so syncTunnelState will not restart a tunnel the user has just
        // turned off.
        setVpnDesiredConnected(false)
        vpnBusy = true
        vpnMessage = "Disconnecting..."
        executor.execute {
            try {
                backend!!.setState(tunnel, Tunnel.State.DOWN, null)
                runOnUiThread {
                    vpnConnected = false
                    vpnBusy = false
                    vpnMessage = "VPN disconnected"
                }
            } catch (e: Exception) {
                runOnUiThread {
                    vpnBusy = false
                    vpnMessage = "Unable to disconnect VPN: ${e.message ?: "Unknown error"}"
                }
            }
        }
    }

    /**
     * GETs the config with the bearer token on the worker and calls callback once on the main
     * thread. The ConfigResult holds either success with the config text, or failure with an error
     * message and the HTTP status.
     */
    private fun fetchVpnConfig(token: String, callback: (ConfigResult) -> Unit) {
        executor.execute {
            var connection: HttpURLConnection? = null
            try {
                val url = URL("https://vpn-service.example/api/config.php")
                connection = url.openConnection() as HttpURLConnection
                connection.requestMethod = "GET"
                connection.connectTimeout = 10000
                connection.readTimeout = 20000
                connection.useCaches = false
                connection.setRequestProperty("Accept", "application/json")
                connection.setRequestProperty("Authorization", "Bearer " + token)

                val responseCode = connection.responseCode
                val stream = if (responseCode in 200..299) connection.inputStream else connection.errorStream
                val body = stream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() }.orEmpty()

                val json = if (body.isNotBlank()) JSONObject(body) else JSONObject()
                // Success needs both HTTP 200 and success=true in the body. Any other 2xx, such as
                // 204, is treated as a failure.
                val result = if (responseCode == 200 && json.optBoolean("success", false)) {
                    ConfigResult(true, json.optString("config"), null, responseCode)
                } else {
                    ConfigResult(
                        false,
                        null,
                        json.optString("error", "Unable to retrieve VPN configuration."),
                        responseCode
                    )
                }
                runOnUiThread { callback(result) }
            } catch (e: Exception) {
                runOnUiThread {
                    // httpStatus is null here, so requestVpnConnection does not mistake a network
                    // error for a revoked session.
                    callback(ConfigResult(false, null, "Configuration error: ${e.message ?: "Unknown error"}", null))
                }
            } finally {
                connection?.disconnect()
            }
        }
    }

    /**
     * POSTs the credentials as a JSON object and reports a LoginResult on the main thread. A token
     * is taken only from a 200 whose body has success=true.
     */
    private fun login(username: String, password: String, callback: (LoginResult) -> Unit) {
        executor.execute {
            var connection: HttpURLConnection? = null
            try {
                val url = URL("https://vpn-service.example/api/login.php")
                connection = url.openConnection() as HttpURLConnection
                connection.requestMethod = "POST"
                connection.connectTimeout = 10000
                connection.readTimeout = 15000
                connection.setRequestProperty("Content-Type", "application/json")
                connection.setRequestProperty("Accept", "application/json")
                connection.doOutput = true

                val body = JSONObject().apply {
                    put("username", username)
                    put("password", password)
                }
                connection.outputStream.use { output ->
                    output.write(body.toString().toByteArray(Charsets.UTF_8))
                }

                val responseCode = connection.responseCode
                val stream = if (responseCode in 200..299) connection.inputStream else connection.errorStream
                val text = stream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() }.orEmpty()

                val json = if (text.isNotBlank()) JSONObject(text) else JSONObject()
                val result = if (responseCode == 200 && json.optBoolean("success", false)) {
                    LoginResult(
                        success = true,
                        token = json.optString("token"),
                        vpnServiceId = if (json.has("vpn_service_id")) json.optInt("vpn_service_id") else null,
                        vpnStatus = json.optString("vpn_status", "Unknown"),
                        activeServices = if (json.has("active_2htv_services")) json.optInt("active_2htv_services") else null,
                        error = null
                    )
                } else {
                    // On failure every field except error is null, and the server's error text is
                    // shown as-is under the sign-in button.
                    LoginResult(
                        success = false,
                        token = null,
                        vpnServiceId = null,
                        vpnStatus = null,
                        activeServices = null,
                        error = json.optString("error", "Unable to sign in.")
                    )
                }
                runOnUiThread { callback(result) }
            } catch (e: Exception) {
                runOnUiThread {
                    callback(
                        LoginResult(
                            success = false,
                            token = null,
                            vpnServiceId = null,
                            vpnStatus = null,
                            activeServices = null,
                            error = "Connection error: ${e.message ?: "Unknown error"}"
                        )
                    )
                }
            } finally {
                connection?.disconnect()
            }
        }
    }

    /**
     * Persisted so the user's choice survives a process restart. syncTunnelState and the network
     * callback read it.
     */
    private fun setVpnDesiredConnected(connected: Boolean) {
        sessionPrefs.edit().putBoolean("vpn_desired_connected", connected).apply()
    }

    private fun isVpnDesiredConnected(): Boolean {
        return sessionPrefs.getBoolean("vpn_desired_connected", false)
    }

    /**
     * Both callbacks move to the main thread before reading vpnBusy and loginResult, because those
     * are UI-thread state.
     */
    private val networkCallback = object : ConnectivityManager.NetworkCallback() {
        override fun onAvailable(network: Network) {
            super.onAvailable(network)
            runOnUiThread {
                // A resync starts only for a signed-in user who wants the VPN while nothing is in
                // flight. syncTunnelState then reconnects if the tunnel is down.
                if (isVpnDesiredConnected() && !vpnBusy && loginResult?.success == true) {
                    syncTunnelState()
                }
            }
        }

        override fun onCapabilitiesChanged(network: Network, networkCapabilities: NetworkCapabilities) {
            super.onCapabilitiesChanged(network, networkCapabilities)
            val hasInternet = networkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            val validated = networkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
            // Only internet-capable, validated networks trigger a resync, so an unvalidated link
            // does not start a config fetch.
            if (hasInternet && validated) {
                runOnUiThread {
                    if (isVpnDesiredConnected() && !vpnBusy && loginResult?.success == true) {
                        syncTunnelState()
                    }
                }
            }
        }
    }

    /**
     * Assigned in onCreate before the callback is registered. onDestroy uses it only if
     * registration succeeded.
     */
    private lateinit var connectivityManager: ConnectivityManager
    private var networkCallbackRegistered = false

    override fun onResume() {
        super.onResume()
        // Re-reads the tunnel each time the screen returns, since the tunnel may have gone up or
        // down while the app was in the background.
        syncTunnelState()
    }

    override fun onDestroy() {
        if (networkCallbackRegistered) {
            try {
                connectivityManager.unregisterNetworkCallback(networkCallback)
            } catch (_: Exception) {
            } finally {
                // The flag is reset even if unregistering throws, so no second attempt is made.
                networkCallbackRegistered = false
            }
        }
        // No new tasks are accepted after this, which is why syncTunnelState checks isShutdown
        // before queuing.
        executor.shutdown()
        super.onDestroy()
    }

    @Composable
    private fun TwoHtVpnApp() {
        // The form text lives in remember, so it is lost if this composable leaves composition.
        // The password is also cleared after a successful sign-in.
        var username by remember { mutableStateOf("") }
        var password by remember { mutableStateOf("") }

        val navy = Color(0xFF080B10)
        val cardColor = Color(0xFF111720)
        val blue = Color(0xFF2979FF)
        val orange = Color(0xFFFF9800)
        val green = Color(0xFF35D07F)
        val red = Color(0xFFFF6B6B)
        val amber = Color(0xFFFFB74D)
        val textPrimary = Color(0xFFF5F7FA)
        val textMuted = Color(0xFF9AA7B5)
        val border = Color(0xFF263241)

        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(navy)
                .padding(horizontal = 24.dp, vertical = 10.dp),
            contentAlignment = Alignment.Center
        ) {
            Column(
                modifier = Modifier.fillMaxWidth(),
                verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                Image(
                    painter = painterResource(id = R.drawable.twohtvpn_logo),
                    contentDescription = "2HTVPN logo",
                    modifier = Modifier.size(72.dp),
                    contentScale = ContentScale.Fit
                )
                Spacer(Modifier.height(4.dp))
                Text(
                    "SECURE CONNECTION",
                    color = textMuted,
                    fontSize = 13.sp,
                    fontWeight = FontWeight.Bold,
                    textAlign = TextAlign.Center
                )
                Spacer(Modifier.height(4.dp))
                Spacer(Modifier.height(8.dp))

                // Copied to a local because a delegated property cannot be smart-cast. The
                // non-null check below then lets the card read result's fields directly.
                val result = loginResult
                if (result?.success == true) {
                    // Colour and headline reflect only connected versus not. Being busy changes
                    // just the smaller title.
                    val statusColor = when {
                        vpnConnected -> green
                        else -> amber
                    }
                    val statusText = when {
                        vpnConnected -> "PROTECTED"
                        else -> "NOT PROTECTED"
                    }
                    val statusTitle = when {
                        vpnConnected -> "VPN CONNECTED"
                        vpnBusy -> "PLEASE WAIT"
                        else -> "VPN DISCONNECTED"
                    }

                    Column(
                        modifier = Modifier
                            .fillMaxWidth()
                            .clip(RoundedCornerShape(20.dp))
                            .background(cardColor)
                            .border(1.dp, border, RoundedCornerShape(20.dp))
                            .padding(12.dp),
                        horizontalAlignment = Alignment.CenterHorizontally
                    ) {
                        Box(
                            modifier = Modifier
                                .size(18.dp)
                                .clip(RoundedCornerShape(50.dp))
                                .background(statusColor)
                        )
                        Spacer(Modifier.height(6.dp))
                        Text(
                            statusText,
                            color = statusColor,
                            fontSize = 23.sp,
                            fontWeight = FontWeight.Bold,
                            textAlign = TextAlign.Center
                        )
                        Spacer(Modifier.height(4.dp))
                        Text(
                            statusTitle,
                            color = textMuted,
                            fontSize = 13.sp,
                            fontWeight = FontWeight.Bold,
                            textAlign = TextAlign.Center
                        )
                        Spacer(Modifier.height(10.dp))

                        Row(Modifier.fillMaxWidth(), Arrangement.SpaceEvenly) {
                            Column(horizontalAlignment = Alignment.CenterHorizontally) {
                                Text("2HT Secure", color = textMuted, fontSize = 12.sp)
                                Spacer(Modifier.height(4.dp))
                                Text(
                                    text = result.vpnStatus ?: "Unknown",
                                    color = textPrimary,
                                    fontWeight = FontWeight.Bold
                                )
                            }
                            Column(horizontalAlignment = Alignment.CenterHorizontally) {
                                Text("2HTV Services", color = textMuted, fontSize = 12.sp)
                                Spacer(Modifier.height(4.dp))
                                Text(
                                    text = (result.activeServices ?: 0).toString(),
                                    color = textPrimary,
                                    fontWeight = FontWeight.Bold
                                )
                            }
                        }
                    }

                    // These track keyboard or directional focus so the focused button can be
                    // highlighted orange.
                    var connectFocused by remember { mutableStateOf(false) }
                    var logoutFocused by remember { mutableStateOf(false) }

                    Spacer(Modifier.height(10.dp))
                    // One button toggles: it disconnects when connected and otherwise runs the
                    // full connect flow. It is disabled while anything is in flight.
                    Button(
                        onClick = {
                            if (vpnConnected) disconnectVpn() else requestVpnConnection()
                        },
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(44.dp)
                            .onFocusChanged { connectFocused = it.isFocused },
                        enabled = !vpnBusy,
                        shape = RoundedCornerShape(14.dp),
                        colors = ButtonDefaults.buttonColors(
                            containerColor = when {
                                // Focus takes priority over connection state, so the focused
                                // button stays visible.
                                connectFocused -> orange
                                vpnConnected -> Color(0xFF25303C)
                                else -> blue
                            }
                        )
                    ) {
                        if (vpnBusy) {
                            CircularProgressIndicator(
                                modifier = Modifier.size(24.dp),
                                color = Color.White
                            )
                        } else {
                            Text(
                                text = if (vpnConnected) "DISCONNECT VPN" else "CONNECT VPN",
                                color = Color.White,
                                fontWeight = FontWeight.Bold
                            )
                        }
                    }
                    Spacer(Modifier.height(6.dp))
                    // Also disabled while loading, so logout cannot run while the startup token
                    // check is still pending.
                    OutlinedButton(
                        onClick = { logout() },
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(42.dp)
                            .onFocusChanged { logoutFocused = it.isFocused },
                        enabled = !vpnBusy && !loading,
                        shape = RoundedCornerShape(14.dp),
                        colors = ButtonDefaults.outlinedButtonColors(
                            containerColor = if (logoutFocused) orange else Color.Transparent,
                            contentColor = if (logoutFocused) Color.White else textMuted
                        )
                    ) {
                        Text("LOG OUT")
                    }

                    Spacer(Modifier.height(6.dp))
                    // When connected, fixed text replaces vpnMessage. Otherwise vpnMessage is
                    // shown, with a fallback for null.
                    Text(
                        text = when {
                            vpnConnected -> "Your connection is protected."
                            vpnBusy -> vpnMessage ?: "Working..."
                            else -> vpnMessage ?: "VPN is disconnected."
                        },
                        color = if (vpnConnected) green else textMuted,
                        fontSize = 13.sp,
                        textAlign = TextAlign.Center
                    )
                } else {
                    // The sign-in card appears both when loginResult is null and when it holds a
                    // failure.
                    Column(
                        modifier = Modifier
                            .fillMaxWidth()
                            .clip(RoundedCornerShape(20.dp))
                            .background(cardColor)
                            .border(1.dp, border, RoundedCornerShape(20.dp))
                            .padding(22.dp),
                        horizontalAlignment = Alignment.Start
                    ) {
                        Text(
                            "Sign in to 2HT Secure",
                            color = textPrimary,
                            fontSize = 20.sp,
                            fontWeight = FontWeight.Bold
                        )
                        Spacer(Modifier.height(6.dp))
                        Text(
                            "Use your existing 2HTV account.",
                            color = textMuted,
                            fontSize = 14.sp
                        )

                        Spacer(Modifier.height(22.dp))
                        OutlinedTextField(
                            value = username,
                            onValueChange = { username = it },
                            modifier = Modifier.fillMaxWidth(),
                            enabled = !loading,
                            label = { Text("Username") },
                            singleLine = true,
                            keyboardOptions = KeyboardOptions(imeAction = ImeAction.Next),
                            colors = OutlinedTextFieldDefaults.colors(
                                focusedTextColor = textPrimary,
                                unfocusedTextColor = textPrimary,
                                cursorColor = blue,
                                focusedBorderColor = blue,
                                unfocusedBorderColor = border,
                                focusedLabelColor = blue,
                                unfocusedLabelColor = textMuted
                            )
                        )
                        Spacer(Modifier.height(16.dp))
                        OutlinedTextField(
                            value = password,
                            onValueChange = { password = it },
                            modifier = Modifier.fillMaxWidth(),
                            enabled = !loading,
                            label = { Text("Password") },
                            singleLine = true,
                            visualTransformation = PasswordVisualTransformation(),
                            keyboardOptions = KeyboardOptions(
                                keyboardType = KeyboardType.Password,
                                imeAction = ImeAction.Done
                            ),
                            colors = OutlinedTextFieldDefaults.colors(
                                focusedTextColor = textPrimary,
                                unfocusedTextColor = textPrimary,
                                cursorColor = blue,
                                focusedBorderColor = blue,
                                unfocusedBorderColor = border,
                                focusedLabelColor = blue,
                                unfocusedLabelColor = textMuted
                            )
                        )

                        Spacer(Modifier.height(22.dp))
                        var signInFocused by remember { mutableStateOf(false) }
                        // The focus flag only recolours the button; it does not affect the click.
                        Button(
                            onClick = {
                                if (username.isBlank() || password.isBlank()) {
                                    // Blank fields produce a local failure result, so the error
                                    // line below appears without any request being sent.
                                    loginResult = LoginResult(false, null, null, null, null, "Enter your username and password.")
                                } else {
                                    loading = true
                                    // Clearing loginResult removes the previous error while the
                                    // request runs.
                                    loginResult = null
                                    vpnMessage = null
                                    // The username is trimmed, but the password is sent exactly as
                                    // typed.
                                    login(username.trim(), password) { response ->
                                        loading = false
                                        loginResult = response
                                        if (response.success) {
                                            password = ""
                                            // Only a successful response is persisted, and the
                                            // token is saved exactly as returned.
                                            response.token?.let { saveSessionToken(it) }
                                        }
                                    }
                                }
                            },
                            modifier = Modifier
                                .fillMaxWidth()
                                .height(54.dp)
                                .onFocusChanged { signInFocused = it.isFocused },
                            enabled = !loading,
                            shape = RoundedCornerShape(14.dp),
                            colors = ButtonDefaults.buttonColors(containerColor = if (signInFocused) orange else blue)
                        ) {
                            if (loading) {
                                CircularProgressIndicator(
                                    modifier = Modifier.size(24.dp),
                                    color = Color.White
                                )
                            } else {
                                Text("SIGN IN", color = Color.White, fontWeight = FontWeight.Bold)
                            }
                        }

                        // Shows the error for both server failures and the local blank-field
                        // check.
                        if (result != null && !result.success) {
                            Spacer(Modifier.height(18.dp))
                            Text(
                                text = result.error ?: "Login failed",
                                color = red,
                                fontSize = 14.sp
                            )
                        }
                    }
                }

                Spacer(Modifier.height(24.dp))
                Text(
                    "2HTVPN",
                    color = Color(0xFF596674),
                    fontSize = 11.sp,
                    textAlign = TextAlign.Center
                )
            }
        }
    }
}
