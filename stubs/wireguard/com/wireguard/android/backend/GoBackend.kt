/*
 * Stand-in for WireGuard's GoBackend (com.wireguard.android:tunnel), whose native library drives the
 * device's tunnel and can't load on the JVM. It keeps the tunnel's state and config, tells the tunnel
 * of each change and moves no packets. Tunnel, Config and the rest are the real library's.
 */
package com.wireguard.android.backend

import android.content.Context
import com.wireguard.config.Config

class GoBackend(private val context: Context) {
    private var currentTunnel: Tunnel? = null
    private var currentConfig: Config? = null

    fun getState(tunnel: Tunnel): Tunnel.State =
        if (currentTunnel === tunnel) Tunnel.State.UP else Tunnel.State.DOWN

    fun setState(tunnel: Tunnel, state: Tunnel.State, config: Config?): Tunnel.State {
        val original = getState(tunnel)
        val wanted = when (state) {
            Tunnel.State.TOGGLE -> if (original == Tunnel.State.UP) Tunnel.State.DOWN else Tunnel.State.UP
            else -> state
        }
        if (wanted == original && (wanted == Tunnel.State.DOWN || config == currentConfig)) return original
        if (wanted == Tunnel.State.UP) {
            requireNotNull(config) { "A tunnel comes up only with a config" }
            currentTunnel?.takeIf { it !== tunnel }?.onStateChange(Tunnel.State.DOWN)
            currentTunnel = tunnel
            currentConfig = config
        } else {
            currentTunnel = null
            currentConfig = null
        }
        tunnel.onStateChange(wanted)
        return wanted
    }
}
