/*
 * Stand-in for the VPN service's HTTP API (https://vpn-service.example/api/), which can't be had
 * here. It serves login.php, bootstrap.php, config.php and logout.php over HTTPS from the accounts
 * in accounts.csv beside this file: it checks passwords, issues and revokes bearer tokens, tells
 * entitlement and hands each entitled account a WireGuard config of its own.
 * Alone: mvn -q test-compile exec:java -Dexec.mainClass=vpnservice.ApiServerKt -Dexec.classpathScope=test
 */
package vpnservice

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import com.wireguard.crypto.KeyPair
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.security.KeyStore
import java.security.SecureRandom
import java.util.concurrent.ConcurrentHashMap
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import org.json.JSONObject

class Account(
    val password: String,
    val entitled: Boolean,
    val vpnServiceId: Int,
    val vpnStatus: String,
    val activeServices: Int
)

class ApiServer(private val accounts: Map<String, Account>, keyStore: File, password: String) {
    private val tokens = ConcurrentHashMap<String, Account>()
    private val random = SecureRandom()
    private val serverKeys = KeyPair()
    private val server = HttpsServer.create()

    init {
        val store = KeyStore.getInstance("PKCS12").apply {
            keyStore.inputStream().use { load(it, password.toCharArray()) }
        }
        // The JDK's own TLS, also where a test JVM puts Conscrypt first.
        val keys = KeyManagerFactory.getInstance("SunX509", "SunJSSE").apply { init(store, password.toCharArray()) }
        val tls = SSLContext.getInstance("TLS", "SunJSSE").apply { init(keys.keyManagers, null, null) }
        server.httpsConfigurator = HttpsConfigurator(tls)
        server.createContext("/api/login.php") { exchange -> answer(exchange, "POST") { login(it) } }
        server.createContext("/api/bootstrap.php") { exchange -> answer(exchange, "GET") { bootstrap(it) } }
        server.createContext("/api/config.php") { exchange -> answer(exchange, "GET") { config(it) } }
        server.createContext("/api/logout.php") { exchange -> answer(exchange, "POST") { logout(it) } }
    }

    fun start(address: InetSocketAddress) {
        server.bind(address, 0)
        server.start()
    }

    private fun login(exchange: HttpExchange): Pair<Int, JSONObject> {
        val body = JSONObject(exchange.requestBody.bufferedReader().readText())
        val account = accounts[body.optString("username")]
        if (account == null || account.password != body.optString("password")) {
            return failure(401, "Invalid username or password.")
        }
        val token = ByteArray(32).also { random.nextBytes(it) }.joinToString("") { "%02x".format(it) }
        tokens[token] = account
        return 200 to service(account).put("success", true).put("token", token)
    }

    private fun bootstrap(exchange: HttpExchange): Pair<Int, JSONObject> {
        val account = bearer(exchange) ?: return failure(401, "Session expired.")
        return 200 to JSONObject()
            .put("success", true)
            .put("authenticated", true)
            .put("entitled", account.entitled)
            .put("service", service(account))
    }

    private fun config(exchange: HttpExchange): Pair<Int, JSONObject> {
        val account = bearer(exchange) ?: return failure(401, "Session expired.")
        if (!account.entitled) return failure(403, "No active 2HT Secure service.")
        val text = """
            [Interface]
            PrivateKey = ${KeyPair().privateKey.toBase64()}
            Address = 10.66.${account.vpnServiceId / 250 % 250}.${account.vpnServiceId % 250 + 2}/32
            DNS = 10.66.0.1

            [Peer]
            PublicKey = ${serverKeys.publicKey.toBase64()}
            AllowedIPs = 0.0.0.0/0, ::/0
            Endpoint = vpn-service.example:51820
        """.trimIndent()
        return 200 to JSONObject().put("success", true).put("config", text)
    }

    private fun logout(exchange: HttpExchange): Pair<Int, JSONObject> {
        val token = exchange.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")
        if (token == null || tokens.remove(token) == null) return failure(401, "Session expired.")
        return 200 to JSONObject().put("success", true)
    }

    private fun bearer(exchange: HttpExchange): Account? =
        exchange.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")?.let { tokens[it] }

    private fun service(account: Account): JSONObject = JSONObject()
        .put("vpn_service_id", account.vpnServiceId)
        .put("vpn_status", account.vpnStatus)
        .put("active_2htv_services", account.activeServices)

    private fun failure(status: Int, error: String) = status to JSONObject().put("success", false).put("error", error)

    private fun answer(exchange: HttpExchange, method: String, handler: (HttpExchange) -> Pair<Int, JSONObject>) {
        exchange.use {
            val (status, json) = try {
                if (exchange.requestMethod == method) handler(exchange) else failure(405, "Method not allowed.")
            } catch (e: Exception) {
                failure(400, "Bad request: ${e.message}")
            }
            val bytes = json.toString().toByteArray(Charsets.UTF_8)
            exchange.responseHeaders.set("Content-Type", "application/json")
            exchange.sendResponseHeaders(status, bytes.size.toLong())
            exchange.responseBody.write(bytes)
        }
    }
}

fun readAccounts(file: File): Map<String, Account> = file.readLines().drop(1).filter { it.isNotBlank() }
    .map { it.split(",") }
    .associate { it[0] to Account(it[1], it[2].toBoolean(), it[3].toInt(), it[4], it[5].toInt()) }

/**
 * Starts the stand-in on this machine's port 443, where a hosts file points vpn-service.example;
 * paths are from the project's folder, and target/vpn-service.p12 is made by the build.
 */
fun startApiServer(): ApiServer {
    val server = ApiServer(
        readAccounts(File("stubs/vpn-service/accounts.csv")),
        File("target/vpn-service.p12"),
        "changeit"
    )
    server.start(InetSocketAddress(InetAddress.getLoopbackAddress(), 443))
    return server
}

fun main() {
    startApiServer()
    println("VPN service stand-in on https://vpn-service.example/api/ (port 443 of this machine)")
}
