package io.vela.tv

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Border
import androidx.tv.material3.Surface
import androidx.tv.material3.Text

/**
 * Holds no selection or connection state of its own. Both are driven entirely by its arguments.
 */
@Composable
private fun VpnPanel(
    country: String,
    countries: List<WgCountry>,
    state: String,
    onPick: (String) -> Unit,
    onConnect: () -> Unit,
    onDisconnect: () -> Unit,
) {
    Column(Modifier.fillMaxSize(), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        Text("VPN", color = V.ink, fontSize = 34.sp, fontWeight = FontWeight.Bold)
        Spacer(Modifier.height(8.dp))
        Text("Pick a region for streaming traffic. Other browsing exits direct.", color = V.mute, fontSize = 14.sp)
        Spacer(Modifier.height(28.dp))
        Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
            // Fall back to a fixed pair of regions while the country list is empty
            val items = countries.ifEmpty { listOf(WgCountry("UK", "United Kingdom"), WgCountry("LT", "Lithuania")) }
            // Focus state is keyed by code, so a tile slot whose code changes starts unfocused.
            items.forEach { c ->
                var focused by remember(c.code) { mutableStateOf(false) }
                // Case-insensitive match, so a stored "uk" still highlights the "UK" tile. If no
                // code matches, no tile is highlighted.
                val selected = c.code.uppercase() == country.uppercase()
                // A click only reports the code through onPick. The highlight follows the country
                // argument, so it changes only when the caller passes the new value back.
                Surface(
                    onClick = { onPick(c.code) },
                    modifier = Modifier.onFocusChanged { focused = it.isFocused },
                    shape = androidx.tv.material3.ClickableSurfaceDefaults.shape(androidx.compose.foundation.shape.RoundedCornerShape(12.dp)),
                    colors = androidx.tv.material3.ClickableSurfaceDefaults.colors(containerColor = if (selected) V.accentDim else V.bg2),
                    border = androidx.tv.material3.ClickableSurfaceDefaults.border(border = Border(
                        border = BorderStroke(1.5.dp, if (selected) V.accent else V.line2),
                        shape = androidx.compose.foundation.shape.RoundedCornerShape(12.dp))),
                ) {
                    Column(Modifier.padding(horizontal = 22.dp, vertical = 14.dp)) {
                        Text(c.label, color = V.ink, fontSize = 18.sp, fontWeight = FontWeight.SemiBold)
                        Text(c.code, color = V.mute, fontSize = 12.sp)
                    }
                }
            }
        }
        Spacer(Modifier.height(40.dp))
        // State is matched by exact string, and "Connecting…" must use the single ellipsis
        // character. Any other state shows "Connect". While connecting, the button still calls
        // onConnect.
        if (state == "Connected") BigButton("Disconnect", accent = false, onClick = onDisconnect)
        else BigButton(if (state == "Connecting…") "Connecting…" else "Connect", accent = true, onClick = onConnect)
    }
}
