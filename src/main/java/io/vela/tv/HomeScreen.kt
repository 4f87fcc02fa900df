/*
 * Draws the main TV screen: a collapsible left navigation rail plus one content panel chosen by
 * the current Tab, with Home, Search, VPN, Settings and Account panels and the tiles and buttons
 * they share. HomeScreen owns the remembered state for featured titles, watch history, search
 * query and results, loads the first two through Api in keyed LaunchedEffects, and passes plain
 * values and callbacks down to the panels. The only panel that writes HomeScreen's state is
 * Search, whose submit launches a coroutine that receives the query and results holders. Country
 * picks, VPN connect and disconnect, settings lists and sign-out go back up through callbacks, so
 * the caller owns them and feeds new values back in. Focus is restored by bumping restoreTick
 * while restoreKey is set; HomeScreen then requests one shared FocusRequester, which it hands to
 * the Home rows and the search grid together with restoreKey.
 */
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
import androidx.tv.material3.Text
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.tv.material3.ClickableSurfaceDefaults
import androidx.tv.material3.ExperimentalTvMaterial3Api
import androidx.tv.material3.Surface
import java.util.Locale
import androidx.compose.foundation.BorderStroke
import androidx.compose.ui.layout.ContentScale
import androidx.tv.material3.Border
import coil.compose.AsyncImage
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.focusable
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.lazy.LazyListScope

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
    me: MeResponse?,
    requester: FocusRequester? = null,
    collapsed: Boolean = false,
) {
    // Width runs from 220dp to 0dp over 260ms when collapsed turns true, and back when it turns
    // false; the delegate recomposes with each animated value, so the Column below resizes frame
    // by frame.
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
        // Content leaves the composition as soon as collapsed turns true, so only an empty clipped
        // box shrinks; on expand, the items return at once inside the still-narrow box, and
        // clipToBounds hides their overflow until the width grows.
        if (!collapsed) {
            Text(
                "VELA",
                color = V.accent,
                fontSize = 22.sp,
                fontWeight = FontWeight.Black,
            )
            // This 20dp spacer sits between two 14dp gaps from spacedBy, so the logo stands 48dp
            // above the first item, while items are 14dp apart.
            Spacer(Modifier.height(20.dp))
            // Only the Home item takes requester, so a caller requesting it puts D-pad focus on
            // Home. Each active flag compares tab against a different constant, so at most one
            // item is marked at a time.
            SidebarItem("Home", tab == Tab.Home, focusRequester = requester) { onTabChange(Tab.Home) }
            SidebarItem("Search", tab == Tab.Search) { onTabChange(Tab.Search) }
            SidebarItem("VPN", tab == Tab.Vpn) { onTabChange(Tab.Vpn) }
            SidebarItem("Settings", tab == Tab.Settings) { onTabChange(Tab.Settings) }
            SidebarItem("Account", tab == Tab.Account) { onTabChange(Tab.Account) }
            // Weight 1f inside a Column that fills the height takes all leftover space, pinning
            // the VPN state and the email to the bottom of the rail.
            Spacer(Modifier.weight(1f))
            // Colour comes from an exact string match: only the text "Connected" is drawn in
            // V.accent; any other state text, such as "Connecting…", uses V.mute.
            Text(
                vpnState,
                color = if (vpnState == "Connected") V.accent else V.mute,
                fontSize = 12.sp,
            )
            // No email line is shown until the account is present.
            if (me != null) {
                Text(me.email, color = V.mute2, fontSize = 11.sp)
            }
        }
    }
}


// Keeps the screen state, starts the loading effects and shows the panel for the selected tab.
@Composable
fun HomeScreen(
    token: String,
    me: MeResponse?,
    country: String,
    vpnCountries: List<WgCountry>,
    vpnState: String,
    tab: Tab,
    userLangs: List<String> = emptyList(),
    userServices: List<String> = emptyList(),
    onOpenUrl: (String) -> Unit,
    onOpenHit: (TitleHit) -> Unit,
    onPickCountry: (String) -> Unit,
    onConnect: () -> Unit,
    onDisconnect: () -> Unit,
    onSignOut: () -> Unit,
    // Settings pushes the updated language/service lists up through these.
    // No-op defaults keep the other tabs happy.
    onLanguagesChange: (List<String>) -> Unit = {},
    onServicesChange: (List<String>) -> Unit = {},
    // Focus restore: when restoreTick bumps and a restoreKey is set, the active
    // panel re-requests focus.
    restoreKey: String? = null,
    restoreTick: Int = 0,
) {
    // These remembered values live as long as HomeScreen stays composed, so switching tabs keeps
    // the loaded featured titles, history, query and results instead of clearing them.
    var featured by remember { mutableStateOf<List<TitleHit>>(emptyList()) }
    var recent by remember { mutableStateOf<List<HistoryItem>>(emptyList()) }
    // Query and results are kept as MutableState holders as well as delegated vars, so
    // launchSearch can pass the holders themselves to the search coroutine rather than a copy of
    // the text taken at composition time.
    val queryState = remember { mutableStateOf("") }
    var query by queryState
    val resultsState = remember { mutableStateOf<List<TitleHit>>(emptyList()) }
    val results by resultsState
    // The scope follows HomeScreen's place in the composition; coroutines launched on it are
    // cancelled when HomeScreen leaves.
    val scope = rememberCoroutineScope()
    // ISO code for the featured request.
    val isoCountry = when (country.uppercase()) { "UK" -> "GB"; else -> country }

    // The active panel's first focusable card holds this FocusRequester; on every
    // restoreTick bump we wait a beat for the new layout to settle, then request focus.
    val initialFocus = remember { FocusRequester() }
    // Keyed on restoreTick alone, so the effect restarts only when the tick changes, and the
    // default tick of 0 never requests focus. A newer tick cancels a pending wait and starts a
    // fresh 140ms delay. runCatching absorbs the exception requestFocus throws when no node holds
    // initialFocus, as when the VPN, Settings or Account panel is showing, since those panels
    // never receive it.
    LaunchedEffect(restoreTick) {
        if (restoreTick > 0 && restoreKey != null) {
            delay(140)
            runCatching { initialFocus.requestFocus() }
        }
    }

    // Featured titles reload whenever the token or the ISO country changes. Example: country "uk"
    // uppercases to "UK" and becomes "GB"; "lt" uppercases to "LT", matches no branch and is sent
    // unchanged as "lt". A failed call is swallowed, leaving the previous list (empty before the
    // first success). Search uses the raw country, not this form.
    LaunchedEffect(token, isoCountry) {
        runCatching { featured = Api.featured(token, isoCountry).hits }
    }
    // Keyed on tab too, so history is refetched each time the user comes back to Home; on other
    // tabs the effect starts but skips the call. A failed fetch keeps the old list.
    LaunchedEffect(token, tab) {
        if (tab == Tab.Home) {
            runCatching { recent = Api.historyList(token) }
        }
    }

    Box(
        Modifier.fillMaxSize().padding(start = 56.dp, top = 40.dp, end = 40.dp, bottom = 40.dp),
        contentAlignment = Alignment.TopStart,
    ) {
        // Only the selected panel is in the composition; leaving a tab disposes that panel's
        // remembered locals and effects, so SearchPanel's field-focus effect runs again each time
        // Search is opened.
        when (tab) {
            Tab.Home -> HomePanel(
                featured,
                recent,
                userServices,
                restoreKey,
                initialFocus,
                onOpenUrl,
                onOpenHit
            )

            // Typing only updates query; the request starts when the field's search action calls
            // onSubmit, which launches on scope with the raw country and the user's languages.
            Tab.Search -> SearchPanel(
                query,
                { query = it },
                results,
                { launchSearch(scope, queryState, token, country, userLangs, resultsState) },
                onOpenHit,
                restoreKey,
                initialFocus,
            )

            // VpnPanel gets the country exactly as passed in; it compares codes without regard to
            // case.
            Tab.Vpn -> VpnPanel(
                country,
                vpnCountries,
                vpnState,
                onPickCountry,
                onConnect,
                onDisconnect
            )

            // HomePanel reads the same userServices, so a services change reported upward and fed
            // back in also changes the Home filter.
            Tab.Settings -> SettingsPanel(userServices, userLangs, onServicesChange, onLanguagesChange)
            // me is passed as is, including null before the account has loaded.
            Tab.Account -> AccountPanel(me, onSignOut)
        }
    }
}

/**
 * These four readers each return a holder's value at the moment of the call; unlike the delegates
 * in HomeScreen, they take the holder itself as a parameter.
 */
private fun homeTitleHits(state: MutableState<List<TitleHit>>): List<TitleHit> = state.value

private fun homeHistory(state: MutableState<List<HistoryItem>>): List<HistoryItem> = state.value

internal fun homeSearchQuery(state: MutableState<String>): String = state.value

private fun homeSearchHits(state: MutableState<List<TitleHit>>): List<TitleHit> = state.value

/**
 * Returns at once: searchTitles runs later in a coroutine on the given scope and receives both
 * holders, so it works with the holders' contents rather than values fixed when launchSearch was
 * called.
 */
private fun launchSearch(
    scope: CoroutineScope,
    searchQuery: MutableState<String>,
    token: String,
    country: String,
    userLangs: List<String>,
    searchHits: MutableState<List<TitleHit>>,
) {
    scope.launch { searchTitles(searchQuery, token, country, userLangs, searchHits) }
}

/**
 * A rail entry: a rounded clickable surface whose background fills while the entry is active or
 * focused, and whose label turns V.accent and bold only when active. The optional FocusRequester
 * lets a caller target this entry directly.
 */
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
    // onFocusChanged writes focused, and the recomposition that follows recomputes accent, so
    // moving the D-pad onto an entry fills it even when it is not the active tab.
    var modifier = Modifier
        .fillMaxWidth()
        .onFocusChanged { focused = it.isFocused }
    if (focusRequester != null) modifier = modifier.focusRequester(focusRequester)
    // Example: on the Search tab with focus resting on Home, Home is filled (focused) but keeps
    // the V.ink medium label, while Search is filled (active) with an accent bold label.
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
    restoreKey: String?,
    restoreFR: FocusRequester,
    onOpenUrl: (String) -> Unit,
    onOpenHit: (TitleHit) -> Unit,
) {
    // mapNotNull drops services that serviceFamily returns null for, and toSet merges duplicates;
    // if none map, the set is empty and the whole featured list is used unfiltered.
    val families = userServices.mapNotNull { serviceFamily(it) }.toSet()
    // A title stays when at least one offer has monetization_type exactly "FLATRATE" or "FREE" and
    // a family in the set; any other type, or a lowercase spelling, never qualifies. The family
    // comes from service first, and from service_short only when service gives null.
    val featuredMine = if (families.isEmpty()) featured else
        featured.filter { t ->
            t.offers.any { o ->
                (o.monetization_type == "FLATRATE" || o.monetization_type == "FREE") &&
                    (serviceFamily(o.service) ?: serviceFamily(o.service_short)) in families
            }
        }

    // Rows are 32dp apart and the list scrolls vertically when the rows overflow the panel.
    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        verticalArrangement = Arrangement.spacedBy(32.dp),
    ) {
        // With no history, the row is left out completely, so the featured row takes the top slot.
        if (history.isNotEmpty()) {
            // HomePanelHistoryRow returns the item's content lambda itself; it gets the same
            // restoreKey and restoreFR as the featured row below.
            item(content = HomePanelHistoryRow(history, restoreKey, restoreFR, onOpenHit))
        }
        item {
            // The featured row receives both the full list and the filtered one; with builds the
            // row object and calls its Item() inside this lazy item.
            with(HomePanelFeaturedRow(featured, featuredMine, restoreKey, restoreFR, onOpenHit)) { Item() }
        }
    }
}

/**
 * Maps a streaming service name to its homepage URL, or an empty string when
 * the service is not recognised. Matching is substring-based and
 * case-insensitive.
 */
private fun serviceHomeUrl(service: String): String {
    // Lowercasing with Locale.ROOT keeps the result independent of the device language, so the
    // lowercase patterns below match the same way on every locale.
    val s = service.lowercase(Locale.ROOT)
    // The first matching branch wins, so order matters: "Paramount+ Apple TV Channel" contains
    // both "apple" and "paramount" and gets the Apple TV URL because apple is tested first. A name
    // matching no branch returns the empty string.
    return when {
        s.contains("netflix")    -> "https://www.netflix.com/"
        s.contains("prime")      -> "https://www.primevideo.com/"
        s.contains("disney")     -> "https://www.disneyplus.com/"
        s.contains("apple")      -> "https://tv.apple.com/"
        s.contains("paramount")  -> "https://www.paramountplus.com/"
        // Either "bbc" or "iplayer" selects iPlayer, so a name like "iPlayer" alone still matches.
        s.contains("bbc") || s.contains("iplayer") -> "https://www.bbc.co.uk/iplayer"
        s.contains("itv")        -> "https://www.itv.com/"
        // Matches the spaced form "channel 4" or the short form "ch4".
        s.contains("channel 4") || s.contains("ch4") -> "https://www.channel4.com/"
        s.contains("sky") || s.contains("now")       -> "https://www.nowtv.com/"
        s.contains("discovery")  -> "https://www.discoveryplus.com/"
        s.contains("dazn")       -> "https://www.dazn.com/"
        else -> ""
    }
}

// A history tile: poster on top, title and optional service name below.
@Composable
internal fun HistoryTile(
    h: HistoryItem,
    requester: FocusRequester? = null,
    onClick: () -> Unit,
) {
    var focused by remember { mutableStateOf(false) }
    // When given, the requester is first in the chain so a restore request lands on this tile.
    // Focus draws a 2dp V.accent border and scales the tile to 105% through the Surface defaults;
    // the width is fixed at 150dp.
    Surface(
        onClick = onClick,
        modifier = Modifier
            .then(if (requester != null) Modifier.focusRequester(requester) else Modifier)
            .onFocusChanged {
                focused = it.isFocused
            }
            .width(150.dp),
        shape = ClickableSurfaceDefaults.shape(
            shape = RoundedCornerShape(10.dp),
        ),
        colors = ClickableSurfaceDefaults.colors(
            containerColor = V.bg2,
        ),
        border = ClickableSurfaceDefaults.border(
            focusedBorder = Border(
                BorderStroke(2.dp, V.accent),
                shape = RoundedCornerShape(10.dp),
            ),
        ),
        scale = ClickableSurfaceDefaults.scale(focusedScale = 1.05f),
    ) {
        Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            // Coil loads poster_url asynchronously; Crop fills the fixed 150×210dp box, trimming a
            // poster of another aspect ratio instead of letterboxing it.
            AsyncImage(
                model = h.poster_url,
                contentDescription = h.title,
                modifier = Modifier
                    .fillMaxWidth()
                    .height(210.dp),
                contentScale = ContentScale.Crop,
            )
            Box(modifier = Modifier.padding(10.dp)) {
                Column {
                    // maxLines = 1 keeps each title to a single line whatever its length.
                    Text(
                        h.title,
                        color = V.ink,
                        fontSize = 13.sp,
                        fontWeight = FontWeight.SemiBold,
                        maxLines = 1,
                    )
                    // A blank service, empty or only spaces, hides the second line, so that tile
                    // is shorter.
                    if (h.service.isNotBlank()) {
                        Text(h.service, color = V.mute, fontSize = 11.sp, maxLines = 1)
                    }
                }
            }
        }
    }
}

/** A focusable poster card. Focus scale and accent border come from
 *  tv-material's clickable Surface. */
@Composable
internal fun PosterTile(hit: TitleHit, requester: FocusRequester? = null, onClick: () -> Unit) {
    var focused by remember { mutableStateOf(false) }
    // Same layout and focus styling as HistoryTile, but the caption line is built from the title's
    // offers and country.
    Surface(
        onClick = onClick,
        modifier = (if (requester != null) Modifier.focusRequester(requester) else Modifier)
            .onFocusChanged { focused = it.isFocused }
            .width(150.dp),
        scale = ClickableSurfaceDefaults.scale(focusedScale = 1.05f),
        colors = ClickableSurfaceDefaults.colors(
            containerColor = V.bg2,
        ),
        border = ClickableSurfaceDefaults.border(
            focusedBorder = Border(
                BorderStroke(2.dp, V.accent),
                shape = RoundedCornerShape(10.dp),
            ),
        ),
        shape = ClickableSurfaceDefaults.shape(RoundedCornerShape(10.dp)),
    ) {
        Column {
            AsyncImage(
                model = hit.poster_url,
                contentDescription = hit.title,
                modifier = Modifier
                    .fillMaxWidth()
                    .height(210.dp),
                contentScale = ContentScale.Crop,
            )
            Box(modifier = Modifier.padding(10.dp)) {
                Column {
                    Text(
                        hit.title,
                        color = V.ink,
                        fontSize = 13.sp,
                        fontWeight = FontWeight.SemiBold,
                        maxLines = 1,
                    )
                    // Only the first offer is shown: offers for Netflix then Prime with country
                    // "GB" give "Netflix · GB". No offers, or an empty service name on the first
                    // one, hides the line.
                    val mainOffer = hit.offers.firstOrNull()
                    val where = mainOffer?.service.orEmpty()
                    if (where.isNotEmpty()) {
                        Text(
                            "$where · ${hit.country}",
                            color = V.mute,
                            fontSize = 11.sp,
                        )
                    }
                }
            }
        }
    }
}

/**
 * Search tab: a single-line field with a placeholder, then either a status line or a five-column
 * result grid. Typing only reports text up through onQueryChange; the search itself starts when
 * the keyboard's search action calls onSubmit. selectedId and hitRequester let focus go back to
 * the title that was opened.
 */
@Composable
private fun SearchPanel(
    query: String,
    onQueryChange: (String) -> Unit,
    hits: List<TitleHit>,
    onSubmit: () -> Unit,
    onOpenHit: (TitleHit) -> Unit,
    selectedId: String? = null,
    hitRequester: FocusRequester? = null,
) {
    // The field has its own requester, separate from hitRequester, so entry focus and restore
    // focus target different nodes.
    val focusReq = remember { FocusRequester() }
    val fm = LocalFocusManager.current
    // Move focus into the search field shortly after the panel appears.
    LaunchedEffect(Unit) {
        // Runs once each time the panel enters the composition; the 250ms wait gives the field
        // time to attach, and runCatching absorbs a failure if it still is not attached.
        delay(250)
        runCatching { focusReq.requestFocus() }
    }
    Column(
        modifier = Modifier.fillMaxSize(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Text("Search", color = V.ink, fontSize = 34.sp, fontWeight = FontWeight.Bold)
        Spacer(Modifier.height(8.dp))
        Text(
            "Type to search across every service on your account.",
            color = V.mute,
            fontSize = 14.sp,
        )
        Spacer(Modifier.height(20.dp))
        Box(
            modifier =
                Modifier.fillMaxWidth()
                    .clip(RoundedCornerShape(12.dp))
                    .background(V.bg2)
                    .border(
                        BorderStroke(1.5.dp, V.line2),
                        RoundedCornerShape(12.dp),
                    )
                    .padding(horizontal = 18.dp, vertical = 14.dp),
            contentAlignment = Alignment.TopStart,
        ) {
            // The field is fully controlled: value comes from query, so typed text appears only
            // after onQueryChange feeds it back through HomeScreen. On the search action, focus is
            // cleared first and then onSubmit launches the search.
            BasicTextField(
                value = query,
                onValueChange = onQueryChange,
                modifier = Modifier.fillMaxWidth().focusRequester(focusReq).focusable(),
                textStyle = TextStyle(color = V.ink, fontSize = 18.sp),
                keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
                keyboardActions =
                    KeyboardActions(
                        onSearch = {
                            fm.clearFocus()
                            onSubmit()
                        },
                    ),
                singleLine = true,
                cursorBrush = SolidColor(V.accent),
            )
            // The placeholder shares the Box with the field and shows only while query is empty; a
            // single typed space already hides it.
            if (query.isEmpty()) {
                Text("Type a film or show…", color = V.mute2, fontSize = 18.sp)
            }
        }
        Spacer(Modifier.height(28.dp))
        // With no hits, a blank query shows an empty line, while any non-blank query shows "No
        // results.".
        if (hits.isEmpty()) {
            Text(
                if (query.isBlank()) "" else "No results.",
                color = V.mute,
                fontSize = 14.sp,
            )
        } else {
            // Five fixed columns with 16dp gaps: 12 hits fill rows of 5, 5 and 2. Each cell builds
            // a SearchHitItem for its index.
            LazyVerticalGrid(
                columns = GridCells.Fixed(5),
                modifier = Modifier.fillMaxSize(),
                horizontalArrangement = Arrangement.spacedBy(16.dp),
                verticalArrangement = Arrangement.spacedBy(16.dp),
            ) {
                // The tile whose key matches selectedId gets hitRequester, so focus can return to
                // the title that was opened. When hitRequester is null, no tile is targetable.
                items(hits.size) { index ->
                    with(SearchHitItem(hits, hitRequester, selectedId, onOpenHit)) { Item(index) }
                }
            }
        }
    }
}

/**
 * VPN tab: a row of region cards, where clicking a card reports its code through onPick, and one
 * wide button whose label and action follow the state text.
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
            items.forEach { c ->
                var focused by remember(c.code) { mutableStateOf(false) }
                // Comparison ignores case, so country "uk" marks the card with code "UK"; if no
                // code matches, no card is marked.
                val selected = c.code.uppercase() == country.uppercase()
                // Selected cards use V.accentDim fill and a 1.5dp V.accent border; the rest use
                // V.bg2 and V.line2.
                Surface(
                    onClick = { onPick(c.code) },
                    modifier = Modifier.onFocusChanged { focused = it.isFocused },
                    shape = ClickableSurfaceDefaults.shape(RoundedCornerShape(12.dp)),
                    colors = ClickableSurfaceDefaults.colors(containerColor = if (selected) V.accentDim else V.bg2),
                    border = ClickableSurfaceDefaults.border(border = Border(
                        border = BorderStroke(1.5.dp, if (selected) V.accent else V.line2),
                        shape = RoundedCornerShape(12.dp))),
                ) {
                    Column(Modifier.padding(horizontal = 22.dp, vertical = 14.dp)) {
                        Text(c.label, color = V.ink, fontSize = 18.sp, fontWeight = FontWeight.SemiBold)
                        Text(c.code, color = V.mute, fontSize = 12.sp)
                    }
                }
            }
        }
        Spacer(Modifier.height(40.dp))
        // Exact string matches pick the button: "Connected" shows Disconnect wired to
        // onDisconnect; "Connecting…" changes only the label and the button still calls onConnect;
        // any other text shows Connect.
        if (state == "Connected") BigButton("Disconnect", accent = false, onClick = onDisconnect)
        else BigButton(if (state == "Connecting…") "Connecting…" else "Connect", accent = true, onClick = onConnect)
    }
}

/**
 * Settings tab: a scrolling list of headings and subheadings around the services and languages
 * selectors, which get the current lists and report changes through the two callbacks.
 */
@Composable
private fun SettingsPanel(
    userServices: List<String>,
    userLangs: List<String>,
    onServicesChange: (List<String>) -> Unit,
    onLanguagesChange: (List<String>) -> Unit,
) {
    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        verticalArrangement = Arrangement.spacedBy(28.dp),
    ) {
        item { SettingsHeading("Streaming services") }
        item { SettingsSubhead("Shows up first in your catalog. Multi-select.") }
        // SettingsServicesItem is built from the current list and callback, and its Item() is
        // called inside this lazy item; the languages item below works the same way.
        item {
            with(SettingsServicesItem(
                userServices = userServices,
                onServicesChange = onServicesChange,
            )) { Item() }
        }
        item { SettingsHeading("Languages") }
        item {
            with(SettingsLanguagesItem(
                userLangs = userLangs,
                onLanguagesChange = onLanguagesChange,
            )) { Item() }
        }
        item { SettingsSubhead("Audio + subtitle preference") }
    }
}

@Composable
private fun SettingsHeading(text: String) {
    Text(text, color = V.ink, fontSize = 28.sp, fontWeight = FontWeight.Bold)
}

@Composable
private fun SettingsSubhead(text: String) {
    Text(text, color = V.mute, fontSize = 14.sp)
}

/**
 * Reusable chip-grid selector. 4 columns wide. Click reports the chip's key
 * to `onToggle`. Selected chips are accent-filled, unselected are bg2.
 */
@Composable
internal fun ToggleGrid(
    options: List<Pair<String, String>>,
    selected: Set<String>,
    onToggle: (String) -> Unit,
) {
    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
        // Wrap into rows of 4 chips each.
        val rows = options.chunked(4)
        // Example: the ten service options make rows of 4, 4 and 2; a short last row is left as
        // is, not padded.
        rows.forEach { row ->
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                row.forEach { (label, key) ->
                    val isSelected = key in selected
                    // Keyed by the chip's key, so if a different option lands in this slot its
                    // flag starts fresh instead of carrying over.
                    var focused by remember(key) { mutableStateOf(false) }
                    // Chips are 180dp wide; while focused, the 2dp focusedBorder is drawn in place
                    // of the regular 1.5dp border.
                    Surface(
                        onClick = { onToggle(key) },
                        modifier = Modifier
                            .onFocusChanged { focused = it.isFocused }
                            .width(180.dp),
                        shape = ClickableSurfaceDefaults.shape(shape = RoundedCornerShape(12.dp)),
                        colors = ClickableSurfaceDefaults.colors(
                            containerColor = if (isSelected) V.accentDim else V.bg2,
                        ),
                        border = ClickableSurfaceDefaults.border(
                            border = Border(BorderStroke(1.5.dp, if (isSelected) V.accent else V.line2), shape = RoundedCornerShape(12.dp)),
                            focusedBorder = Border(BorderStroke(2.dp, V.accent), shape = RoundedCornerShape(12.dp)),
                        ),
                    ) {
                        Box(modifier = Modifier.padding(horizontal = 16.dp, vertical = 12.dp), contentAlignment = Alignment.TopStart) {
                            Text(
                                text = label,
                                color = if (isSelected) V.accent else V.ink,
                                fontSize = 14.sp,
                                fontWeight = if (isSelected) FontWeight.SemiBold else FontWeight.Medium,
                            )
                        }
                    }
                }
            }
        }
    }
}

/**
 * Account tab: the email, customer id and subscription status taken from me, with placeholders
 * while me is null, and a sign-out button.
 */
@Composable
private fun AccountPanel(me: MeResponse?, onSignOut: () -> Unit) {
    Column(Modifier.fillMaxSize(), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        Text("Account", color = V.ink, fontSize = 34.sp, fontWeight = FontWeight.Bold)
        Spacer(Modifier.height(16.dp))
        // A null me shows "—" for the email and an empty line for the customer id; the status
        // falls back to "—" when me, its subscription or the status is null.
        Text(me?.email ?: "—", color = V.mute, fontSize = 18.sp)
        Text(me?.customer_id ?: "", color = V.mute2, fontSize = 12.sp)
        Spacer(Modifier.height(8.dp))
        Text("Subscription: ${me?.subscription?.status ?: "—"}", color = V.mute, fontSize = 14.sp)
        Spacer(Modifier.height(40.dp))
        BigButton("Sign out of this TV", accent = false, onClick = onSignOut)
    }
}

/**
 * A fixed 360×58dp button; accent = true fills it with V.accent and draws the label in black,
 * otherwise it uses V.bg2 and V.ink.
 */
@Composable
private fun BigButton(label: String, accent: Boolean, onClick: () -> Unit) {
    var focused by remember { mutableStateOf(false) }
    // The 999dp corner radius exceeds half of the 58dp height; RoundedCornerShape scales corners
    // down to fit, which gives fully round ends.
    Surface(
        onClick = onClick,
        colors = ClickableSurfaceDefaults.colors(
            containerColor = if (accent) V.accent else V.bg2,
        ),
        shape = ClickableSurfaceDefaults.shape(shape = RoundedCornerShape(999.dp)),
        border = ClickableSurfaceDefaults.border(
            border = Border(
                border = BorderStroke(1.dp, if (accent) V.accent else V.line2),
                shape = RoundedCornerShape(999.dp),
            ),
        ),
        modifier = Modifier
            .onFocusChanged { focused = it.isFocused }
            .width(360.dp).height(58.dp),
    ) {
        Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
            Text(
                label,
                color = if (accent) Color.Black else V.ink,
                fontSize = 16.sp,
                fontWeight = FontWeight.Bold,
            )
        }
    }
}

// Index-based items overload that hands each index to a composable factory.
private fun LazyListScope.items(count: Int, factory: @Composable (Int) -> Unit) {
    // Kotlin picks a member over an extension when both fit, so this call goes to LazyListScope's
    // own items(count, ...) rather than back into this function, and each index is passed to
    // factory.
    items(count) { index -> factory(index) }
}
