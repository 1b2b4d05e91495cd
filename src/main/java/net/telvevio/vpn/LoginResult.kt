package net.telvevio.vpn

/**
 * The outcome of signing in or of restoring a saved session. A failure carries only error.
 */
data class LoginResult(
    val success: Boolean,
    val token: String?,
    val vpnServiceId: Int?,
    val vpnStatus: String?,
    val activeServices: Int?,
    val error: String?
)
