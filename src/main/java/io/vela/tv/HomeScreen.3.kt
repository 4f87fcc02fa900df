package io.vela.tv

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.ClickableSurfaceDefaults
import androidx.tv.material3.ExperimentalTvMaterial3Api
import androidx.tv.material3.Surface
import androidx.tv.material3.Text
import kotlinx.coroutines.launch
import java.util.Locale

private fun homeTitleHits(state: androidx.compose.runtime.MutableState<List<TitleHit>>): List<TitleHit> = state.value

private fun homeHistory(state: androidx.compose.runtime.MutableState<List<HistoryItem>>): List<HistoryItem> = state.value

internal fun homeSearchQuery(state: androidx.compose.runtime.MutableState<String>): String = state.value

private fun homeSearchHits(state: androidx.compose.runtime.MutableState<List<TitleHit>>): List<TitleHit> = state.value

private fun launchSearch(
    scope: kotlinx.coroutines.CoroutineScope,
    searchQuery: androidx.compose.runtime.MutableState<String>,
    token: String,
    country: String,
    services: List<String>,
    searchHits: androidx.compose.runtime.MutableState<List<TitleHit>>,
) {
    // The search runs in the caller's scope, so cancelling that scope cancels it too.
    scope.launch { runSearch(searchQuery, token, country, services, searchHits) }
}

@OptIn(ExperimentalTvMaterial3Api::class)
@Composable
private fun SidebarItem(
    label: String,
    active: Boolean,
    focusRequester: FocusRequester? = null,
    onClick: () -> Unit,
) {
    // Fill the item while it is active or focused.
    var focused by remember { mutableStateOf(false) }
    var modifier = Modifier
        .fillMaxWidth()
        .onFocusChanged { focused = it.isFocused }
    // The requester is attached only when the caller supplies one.
    if (focusRequester != null) modifier = modifier.focusRequester(focusRequester)
    val accent = active || focused
    Surface(
        onClick = onClick,
        modifier = modifier,
        shape = ClickableSurfaceDefaults.shape(RoundedCornerShape(10.dp)),
        colors = ClickableSurfaceDefaults.colors(
            containerColor = if (accent) V.bg2 else Color.Transparent,
        ),
    ) {
        Box(Modifier.padding(horizontal = 14.dp, vertical = 12.dp)) {
            Text(
                label,
                color = if (active) V.accent else V.ink,
                fontSize = 18.sp,
                fontWeight = if (active) FontWeight.Bold else FontWeight.Medium,
            )
        }
    }
}

/**
 * Library home: watch history and the featured rail. History renders only
 * when non-empty. The featured rail also gets the featured titles that have a
 * flatrate or free offer on one of the user's service families; when none of
 * the user's services maps to a family, all featured titles are used.
 */
@Composable
private fun HomePanel(
    featured: List<TitleHit>,
    history: List<HistoryItem>,
    userServices: List<String>,
    query: String,
    restoreFR: FocusRequester,
    onOpenUrl: (String) -> Unit,
    onOpenHit: (TitleHit) -> Unit,
) {
    // Unrecognised services are dropped, and toSet folds several services of one family into a
    // single entry.
    val families = userServices.mapNotNull { serviceFamily(it) }.toSet()
    // With no known family there is nothing to filter by, so the whole featured list stands in.
    val featuredMine = if (families.isEmpty()) featured else
        featured.filter { t ->
            t.offers.any { o ->
                (o.monetization_type == "FLATRATE" || o.monetization_type == "FREE") &&
                    (serviceFamily(o.service) ?: serviceFamily(o.service_short)) in families
            }
        }

    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        verticalArrangement = Arrangement.spacedBy(32.dp),
    ) {
        // The history item is left out entirely when empty, so the 32.dp gap appears only between
        // items that exist.
        if (history.isNotEmpty()) {
            item { HistoryRow(history, query, restoreFR, onOpenHit) }
        }
        item {
            FeaturedRow(featured, featuredMine, query, restoreFR, onOpenHit)
        }
    }
}

/**
 * Maps a streaming service name to its homepage URL, or an empty string when
 * the service is not recognised. Matching is substring-based and
 * case-insensitive.
 */
private fun serviceHomeUrl(service: String): String {
    // Locale.ROOT keeps the lowercasing independent of the device language, so an uppercase "I"
    // always becomes "i" and the "iplayer" match holds under a Turkish locale.
    val s = service.lowercase(Locale.ROOT)
    // Branches are tried top to bottom and the first substring hit wins, so a name holding both
    // "prime" and "now" maps to the Prime Video URL.
    return when {
        s.contains("netflix")    -> "https://www.netflix.com/"
        s.contains("prime")      -> "https://www.primevideo.com/"
        s.contains("disney")     -> "https://www.disneyplus.com/"
        s.contains("apple")      -> "https://tv.apple.com/"
        s.contains("paramount")  -> "https://www.paramountplus.com/"
        s.contains("bbc") || s.contains("iplayer") -> "https://www.bbc.co.uk/iplayer"
        s.contains("itv")        -> "https://www.itv.com/"
        s.contains("channel 4") || s.contains("ch4") -> "https://www.channel4.com/"
        // "now" is matched as a bare substring, so any name containing those three letters that no
        // earlier branch caught lands here.
        s.contains("sky") || s.contains("now")       -> "https://www.nowtv.com/"
        s.contains("discovery")  -> "https://www.discoveryplus.com/"
        s.contains("dazn")       -> "https://www.dazn.com/"
        else -> ""
    }
}
