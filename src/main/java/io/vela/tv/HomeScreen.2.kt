package io.vela.tv

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

// Keeps the screen state, starts the loading effects and shows the panel for the selected tab.
@Composable
fun HomeScreen(
    token: String,
    me: MeResponse?,
    country: String,
    vpnCountries: List<WgCountry>,
    vpnState: String,
    tab: Tab,
    favorites: List<String> = emptyList(),
    exclusions: List<String> = emptyList(),
    onOpenUrl: (String) -> Unit,
    onOpenHit: (TitleHit) -> Unit,
    onPickCountry: (String) -> Unit,
    onConnect: () -> Unit,
    onDisconnect: () -> Unit,
    onSignOut: () -> Unit,
    // Settings pushes the updated favorites/exclusions lists up through these.
    // No-op defaults keep the other tabs happy.
    onFavoritesChanged: (List<String>) -> Unit = {},
    onExclusionsChanged: (List<String>) -> Unit = {},
    // Focus restore: when restoreTick bumps and a restoreKey is set, the active
    // panel re-requests focus.
    restoreKey: String? = null,
    restoreTick: Int = 0,
) {
    // These survive tab switches while HomeScreen stays composed.
    var featured by remember { mutableStateOf<List<TitleHit>>(emptyList()) }
    var recent by remember { mutableStateOf<List<HistoryItem>>(emptyList()) }
    var query by remember { mutableStateOf("") }
    var results by remember { mutableStateOf<List<TitleHit>>(emptyList()) }
    val scope = rememberCoroutineScope()
    // ISO code for the featured request.
    val isoCountry = when (country.uppercase()) { "UK" -> "GB"; else -> country }

    // The active panel's first focusable card holds this FocusRequester; on every
    // restoreTick bump we wait a beat for the new layout to settle, then request focus.
    val initialFocus = remember { FocusRequester() }
    // Keyed on restoreTick alone, so the restore runs only when the tick changes, and 0 means no
    // restore yet. The 140 ms delay lets the new panel attach initialFocus first. runCatching
    // absorbs the exception requestFocus throws when no node holds the requester, as on the Vpn,
    // Settings and Account panels.
    LaunchedEffect(restoreTick) {
        if (restoreTick > 0 && restoreKey != null) {
            delay(140)
            runCatching { initialFocus.requestFocus() }
        }
    }

    // Refetched whenever the token or mapped country changes. On failure the previous list stays
    // shown, empty at first.
    LaunchedEffect(token, isoCountry) {
        runCatching { featured = Api.featured(token, isoCountry).hits }
    }
    // History loads only while Home is active, and loads again on each return to Home.
    LaunchedEffect(token, tab) {
        if (tab == Tab.Home) {
            runCatching { recent = Api.historyList(token) }
        }
    }

    Box(
        Modifier.fillMaxSize().padding(start = 56.dp, top = 40.dp, end = 40.dp, bottom = 40.dp),
        contentAlignment = Alignment.TopStart,
    ) {
        when (tab) {
            Tab.Home -> HomePanel(
                featured,
                recent,
                exclusions,
                restoreKey,
                initialFocus,
                onOpenUrl,
                onOpenHit
            )

            // Search sends the raw country, not isoCountry, and the query as it stands at submit
            // time.
            Tab.Search -> SearchPanel(
                query,
                { query = it },
                results,
                { scope.launch { runSearch(token, country, query, favorites) { results = it } } },
                onOpenHit,
                restoreKey,
                initialFocus,
            )

            Tab.Vpn -> VpnPanel(
                country,
                vpnCountries,
                vpnState,
                onPickCountry,
                onConnect,
                onDisconnect
            )

            Tab.Settings -> SettingsPanel(exclusions, favorites, onFavoritesChanged, onExclusionsChanged)
            Tab.Account -> AccountPanel(me, onSignOut)
        }
    }
}
