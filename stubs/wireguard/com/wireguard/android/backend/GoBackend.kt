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
        if (state == getState(tunnel) && (state == Tunnel.State.DOWN || config == currentConfig)) return state
        if (state == Tunnel.State.UP) {
            currentTunnel = tunnel
            currentConfig = requireNotNull(config) { "A tunnel comes up only with a config" }
        } else {
            currentTunnel = null
            currentConfig = null
        }
        tunnel.onStateChange(state)
        return state
    }
}
