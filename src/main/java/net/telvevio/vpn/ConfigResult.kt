package net.telvevio.vpn

/**
 * The outcome of fetching the WireGuard config. httpStatus is null when no response was read.
 */
data class ConfigResult(
    val success: Boolean,
    val config: String?,
    val error: String?,
    val httpStatus: Int?
)
