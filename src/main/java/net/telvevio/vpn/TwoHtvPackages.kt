package net.telvevio.vpn

/**
 * The 2HTV player apps; the tunnel carries only the ones that are installed. The manifest's
 * <queries> names them too.
 */
val TWO_HTV_PACKAGES = listOf("net.telvevio.twohtv", "net.telvevio.twohtv.tv")
