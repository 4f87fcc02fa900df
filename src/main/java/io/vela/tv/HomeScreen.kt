package io.vela.tv

import androidx.compose.animation.core.animateDpAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.focusGroup
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Button
import androidx.tv.material3.ButtonDefaults
import androidx.tv.material3.Text

// Streaming service options: display label to key.
internal val TV_SERVICE_OPTIONS = listOf(
    "Netflix" to "netflix", "Prime Video" to "prime", "Disney+" to "disney",
    "Apple TV+" to "apple", "Paramount+" to "paramount",
    "BBC iPlayer" to "bbc", "ITVX" to "itv", "Channel 4" to "channel4",
    "Sky/NOW" to "now", "DAZN" to "dazn",
)

// Language options: display label to language code.
internal val TV_LANG_OPTIONS = listOf(
    "English" to "en", "Italiano" to "it", "Français" to "fr", "Deutsch" to "de",
    "Español" to "es", "日本語" to "ja",
)

// Left navigation rail. The active tab is marked by its item; `requester` is attached to
// the Home item. When `collapsed`, the rail animates to zero width and shows no content.
@Composable
fun VelaSidebar(
    tab: Tab,
    onTabChange: (Tab) -> Unit,
    vpnState: String,
    response: MeResponse?,
    requester: FocusRequester? = null,
    collapsed: Boolean = false,
) {
    // Animates between 220 dp and 0 dp over 260 ms whenever `collapsed` changes.
    val width by animateDpAsState(
        targetValue = if (collapsed) 0.dp else 220.dp,
        animationSpec = tween(durationMillis = 260),
        label = "sidebarWidth",
    )
    // Clip to the (shrinking) width so nothing shifts sideways as it animates.
    val mod = Modifier
        .width(width)
        .fillMaxHeight()
        .clipToBounds()
        .then(if (collapsed) Modifier else Modifier.padding(28.dp))
        .focusGroup()
    Column(modifier = mod, verticalArrangement = Arrangement.spacedBy(14.dp)) {
        // When collapsed, no children are composed, so the items cannot take focus and `requester`
        // has no Home item attached to move focus to.
        if (!collapsed) {
            Text(
                "VELA",
                color = V.accent,
                fontSize = 22.sp,
                fontWeight = FontWeight.Black,
            )
            // With the column's 14 dp spacing on both sides, the gap between the title and Home is
            // 14 + 20 + 14 = 48 dp.
            Spacer(Modifier.height(20.dp))
            SidebarItem("Home", tab == Tab.Home, requester = requester) { onTabChange(Tab.Home) }
            SidebarItem("Search", tab == Tab.Search) { onTabChange(Tab.Search) }
            SidebarItem("VPN", tab == Tab.Vpn) { onTabChange(Tab.Vpn) }
            SidebarItem("Settings", tab == Tab.Settings) { onTabChange(Tab.Settings) }
            SidebarItem("Account", tab == Tab.Account) { onTabChange(Tab.Account) }
            // Takes the remaining height, pushing the status and email to the bottom of the rail.
            Spacer(Modifier.weight(1f))
            // Only the exact string "Connected" gets the accent colour; any other state is muted.
            Text(
                vpnState,
                color = if (vpnState == "Connected") V.accent else V.mute,
                fontSize = 12.sp,
            )
            // No email line is shown until a response is present.
            if (response != null) {
                Text(response.email, color = V.mute2, fontSize = 11.sp)
            }
        }
    }
}

// One rail destination. Colour marks focus and the active page; `requester`, when given,
// is attached so focus can be moved to this item.
@Composable
private fun SidebarItem(
    label: String,
    active: Boolean,
    requester: FocusRequester? = null,
    onClick: () -> Unit,
) {
    // Local focus state drives contentColor; it is updated by onFocusChanged below.
    var focused by remember { mutableStateOf(false) }
    Button(
        onClick = onClick,
        colors = ButtonDefaults.colors(
            containerColor = Color.Transparent,
            contentColor = when {
                // Focus is checked before the active state, so a focused active item shows the
                // accent colour instead of V.text.
                focused -> V.accent
                active -> V.text
                else -> V.text2
            },
            focusedContainerColor = Color.Transparent,
            focusedContentColor = V.accent,
        ),
        modifier = (if (requester != null) Modifier.focusRequester(requester) else Modifier)
            .fillMaxWidth()
            .onFocusChanged { focused = it.isFocused },
    ) { Text(label, fontSize = 15.sp, fontWeight = if (active) FontWeight.Bold else FontWeight.Normal) }
}
