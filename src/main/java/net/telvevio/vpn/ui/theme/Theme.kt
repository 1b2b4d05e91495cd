/*
 * Wraps the given content in Material 3's theme, using its default colors, typography and shapes.
 */
package net.telvevio.vpn.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable

@Composable
fun _2HTVPNTheme(content: @Composable () -> Unit) {
    MaterialTheme(content = content)
}
