/*
 * The screen seeds its list of matching titles from the hit passed in, then a coroutine keyed on
 * the title runs a cross-region search and merges the relevant results, removing duplicates by
 * country and id. From those matches it builds offer rows that keep only subscription or free
 * offers on the user's service families. For each family it picks one or two rows, ranked by local
 * region and then by how many of the user's languages they cover. A play target comes from those
 * rows, or from the hit's own first offer. Focus moves after a short delay whenever loading or the
 * chosen rows change, and OfferCard draws each row using the keys from normalizeTitleKey and
 * serviceFamily.
 */
package io.vela.tv

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.focusGroup
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.foundation.lazy.list.TvLazyColumn
import androidx.tv.foundation.lazy.list.items
import androidx.tv.material3.Border
import androidx.tv.material3.ClickableSurfaceDefaults
import androidx.tv.material3.Surface
import androidx.tv.material3.Text
import coil.compose.AsyncImage
import kotlinx.coroutines.delay

/**
 * TV title / "where to watch" screen. Backdrop + poster, a compact play action, and
 * "available on" breakdown with ACTUAL language coverage. The TitleHit
 * the row already has is shown instantly; flatrate + language coverage come from the live
 * cross-region multi-search, filtered to this user's services and languages.
 */
@Composable
fun TvTitleScreen(
    token: String,
    hit: TitleHit,
    userServices: List<String>,
    userLangs: List<String>,
    localCountry: String,
    onWatch: (country: String, url: String, service: String) -> Unit,
    onBack: () -> Unit,
) {
    // Keyed on the title, so navigating to another title resets the state. Seeding with the
    // incoming hit when it already has offers lets rows render before the network search returns.
    var matches by remember(hit.title) {
        mutableStateOf(if (hit.offers.isNotEmpty()) listOf(hit) else emptyList<TitleHit>())
    }
    // Starts true when the hit already carries offers, so the button shows Play or "Not on your
    // services" instead of "Looking up…" while the search still runs in the background.
    var loaded by remember(hit.title) { mutableStateOf(hit.offers.isNotEmpty()) }

    LaunchedEffect(hit.title) {
        // A blank title would match nothing useful, so the search is skipped and the screen is
        // simply marked loaded.
        if (hit.title.isBlank()) { loaded = true; return@LaunchedEffect }
        // runCatching turns any search failure into null, which leaves matches as seeded and only
        // flips loaded.
        val r = runCatching { Api.searchTitlesMulti(token, hit.title) }.getOrNull()
        if (r != null) {
            val key = normalizeTitleKey(hit.title)
            // Keeps hits whose normalized title equals the key or starts with it. For example, a
            // search for "The Office" has key "the office": "The Office (US)" normalizes to "the
            // office us" and is kept, while "Office Space" is dropped. If nothing passes, the
            // first eight hits are used instead.
            val relevant = r.hits.filter {
                val k = normalizeTitleKey(it.title); k == key || k.startsWith(key)
            }.ifEmpty { r.hits.take(8) }
            // Because the existing matches come first, distinctBy keeps the seeded hit over a
            // search duplicate with the same country and id. The title stands in for the id when
            // the id is blank.
            matches = (matches + relevant).distinctBy { it.country to it.id.ifBlank { it.title } }
        }
        loaded = true
    }

    // The user's services become family keys, and an empty set disables service filtering below.
    val serviceSet = userServices.mapNotNull { serviceFamily(it) }.toSet()
    // Languages are lowercased and blanks dropped; matching against offer languages is
    // case-insensitive anyway.
    val langs = userLangs.map { it.lowercase() }.filter { it.isNotBlank() }
    val local = localCountry.uppercase()

    // Language coverage + suggestion logic.
    val rows = remember(matches, langs, serviceSet, local) {
        val all = mutableListOf<OfferRow>()
        for (m in matches) {
            for (o in m.offers.filter { it.monetization_type == "FLATRATE" || it.monetization_type == "FREE" }) {
                // serviceFamily falls back to the raw lowercased string for unknown names, so an
                // offer is skipped here only when both its names are null or blank.
                val fam = serviceFamily(o.service) ?: serviceFamily(o.service_short) ?: continue
                if (serviceSet.isNotEmpty() && fam !in serviceSet) continue
                if (o.url.isBlank()) continue
                // The hit lists keep the user's language order and contain only languages the
                // offer actually has. covered is their union, used for ranking.
                val audioHits = langs.filter { l -> o.audio_langs.any { it.equals(l, true) } }
                val subHits = langs.filter { l -> o.subtitle_langs.any { it.equals(l, true) } }
                all += OfferRow(m.country, o.service, o.service_short, o.url, fam, m.country.equals(local, true), (audioHits + subHits).toSet(), audioHits, subHits)
            }
        }
        val picked = mutableListOf<OfferRow>()
        for ((_, group) in all.groupBy { it.family }) {
            // The sort is stable: rows that need no VPN come first, then rows covering more
            // languages, and ties keep their insertion order.
            val ranked = group.sortedWith(compareByDescending<OfferRow> { it.noVpn }.thenByDescending { it.covered.size })
            // With no languages to cover, each family contributes just its best-ranked row.
            if (langs.isEmpty()) { picked += ranked.first(); continue }
            // A greedy cover with at most two rows per family. Example with langs {en, fr}: row A
            // needs no VPN and covers {en}, row B needs a VPN and covers {en, fr}. A is taken
            // first because chosen is empty, leaving {fr}. B helps with fr and is taken, and the
            // limit of two stops the loop.
            val remaining = langs.toMutableSet()
            val chosen = mutableListOf<OfferRow>()
            for (r in ranked) {
                if (chosen.size >= 2) break
                val helps = r.covered.intersect(remaining)
                if (chosen.isEmpty() || helps.isNotEmpty()) { chosen += r; remaining.removeAll(r.covered) }
                if (remaining.isEmpty()) break
            }
            if (chosen.isEmpty()) chosen += ranked.first()
            picked.addAll(chosen)
        }
        // Final order uses the same ranking as within a family, with the service name as a last
        // tie-breaker across families.
        picked.sortedWith(compareByDescending<OfferRow> { it.noVpn }.thenByDescending { it.covered.size }.thenBy { it.service })
    }
    // First playable offer of the hit itself, used when no filtered row is available.
    val fallbackRow = remember(hit) {
        // Skips the monetization and service filters and uses an empty family when the name is
        // unknown, so a hit with any offer URL still gets a Play button.
        hit.offers.firstOrNull { it.url.isNotBlank() }?.let {
            OfferRow(hit.country, it.service, it.service_short, it.url, serviceFamily(it.service) ?: "", hit.country.equals(local, true), emptySet(), emptyList(), emptyList())
        }
    }
    // Prefers a no-VPN row that covers a language, then any no-VPN row, then the top row, then the
    // fallback.
    val playRow = rows.firstOrNull { it.noVpn && it.covered.isNotEmpty() }
        ?: rows.firstOrNull { it.noVpn }
        ?: rows.firstOrNull()
        ?: fallbackRow

    val playReq = remember { FocusRequester() }
    val firstOfferReq = remember { FocusRequester() }
    // Rekeyed when loading finishes, the row count changes or the play target changes. The 250 ms
    // delay gives the requesters time to attach. runCatching absorbs the exception requestFocus
    // throws when its target is not attached yet.
    LaunchedEffect(loaded, rows.size, playRow?.url) {
        delay(250)
        runCatching { if (rows.isNotEmpty()) firstOfferReq.requestFocus() else playReq.requestFocus() }
    }

    Box(modifier = Modifier.fillMaxSize().background(V.bg)) {
        // Uses the first match with a backdrop, then the hit's backdrop, then its poster. When all
        // are blank, no image or scrim is drawn.
        val backdrop = matches.firstOrNull { it.backdrop_url.isNotBlank() }?.backdrop_url
            ?: hit.backdrop_url.ifBlank { hit.poster_url }
        if (backdrop.isNotBlank()) {
            AsyncImage(model = backdrop, contentDescription = null, modifier = Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
            // The gradient is darkest on the left, behind the text column, and fades toward the
            // right.
            Box(
                modifier = Modifier.fillMaxSize().background(
                    Brush.horizontalGradient(
                        0f to Color(0xF008090B),
                        0.55f to Color(0xCC08090B),
                        1f to Color(0x6608090B),
                    )
                )
            )
        }

        Row(
            modifier = Modifier.fillMaxSize().padding(start = 56.dp, end = 56.dp, top = 56.dp, bottom = 36.dp),
            verticalAlignment = Alignment.Top,
        ) {
            Column(
                modifier = Modifier.weight(0.42f).fillMaxHeight(),
                verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.Start,
            ) {
                // The poster is chosen like the backdrop: the first match with a poster, then the
                // hit's own.
                val poster = matches.firstOrNull { it.poster_url.isNotBlank() }?.poster_url ?: hit.poster_url
                if (poster.isNotBlank()) {
                    // Brief intro: the poster settles from a slightly smaller scale and lower alpha.
                    var shown by remember(poster) { mutableStateOf(false) }
                    LaunchedEffect(poster) { shown = true }
                    // One value drives both scale and alpha. It starts at 0.88 and, once the
                    // effect sets shown, animates to 1 over 280 ms. A new poster key replays the
                    // animation.
                    val p by animateFloatAsState(targetValue = if (shown) 1f else 0.88f, animationSpec = tween(280), label = "posterScale")
                    Box(
                        modifier = Modifier.graphicsLayer { scaleX = p; scaleY = p; alpha = p }
                            .width(230.dp).height(345.dp).clip(RoundedCornerShape(16.dp)).background(V.bg2),
                    ) {
                        AsyncImage(model = poster, contentDescription = null, modifier = Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
                    }
                    Spacer(Modifier.height(18.dp))
                }
                Text(hit.title, color = V.ink, fontSize = 24.sp, fontWeight = FontWeight.Bold, lineHeight = 28.sp, maxLines = 2)
                // A description from the search results wins over the hit's own, which may be
                // blank.
                val desc = matches.firstOrNull { it.description.isNotBlank() }?.description ?: hit.description
                if (desc.isNotBlank()) {
                    Spacer(Modifier.height(8.dp))
                    Text(desc, color = V.mute, fontSize = 12.5.sp, lineHeight = 18.sp, maxLines = 4)
                }
                Spacer(Modifier.height(16.dp))
                // The button is disabled and greyed out when there is no play target. Its label
                // then tells "still loading" apart from "nothing on your services".
                val canWatch = playRow != null
                Surface(
                    onClick = { playRow?.let { onWatch(it.country, it.url, it.service) } },
                    modifier = Modifier.width(260.dp).height(52.dp).focusRequester(playReq),
                    enabled = canWatch,
                    shape = ClickableSurfaceDefaults.shape(RoundedCornerShape(999.dp)),
                    colors = ClickableSurfaceDefaults.colors(
                        containerColor = if (canWatch) V.accent else V.bg2,
                        focusedContainerColor = if (canWatch) Color(0xFFB0FFD0) else V.bg2,
                        disabledContainerColor = V.bg2,
                    ),
                ) {
                    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                        Text(
                            if (canWatch) "▶  Play on ${playRow!!.service}" else if (!loaded) "Looking up…" else "Not on your services",
                            color = if (canWatch) Color.Black else V.mute,
                            fontSize = 14.sp,
                            fontWeight = FontWeight.Bold,
                        )
                    }
                }
                // The region line repeats the noVpn flag of the chosen row, colouring it with the
                // accent only when no VPN is needed.
                playRow?.let {
                    Spacer(Modifier.height(6.dp))
                    Text(
                        if (it.noVpn) "Region ${it.country} · no VPN needed" else "Region ${it.country} · via Vela VPN",
                        color = if (it.noVpn) V.accent else V.mute,
                        fontSize = 11.sp,
                    )
                }
            }

            Spacer(Modifier.width(40.dp))

            // focusGroup makes D-pad navigation treat the offer list as one unit alongside the
            // left column.
            Column(
                modifier = Modifier.weight(0.58f).fillMaxHeight().focusGroup(),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                Text(
                    "Available on",
                    color = V.mute2,
                    fontSize = 11.sp,
                    fontWeight = FontWeight.SemiBold,
                    letterSpacing = 2.sp,
                    modifier = Modifier.padding(bottom = 10.dp),
                )
                // Three empty states: the search has not finished, the search found no matches, or
                // every offer was filtered out.
                if (rows.isEmpty()) {
                    Text(
                        when {
                            !loaded -> "Looking up availability…"
                            matches.isEmpty() -> "No streaming match found for this title."
                            else -> "Not available on any of your services right now."
                        },
                        color = V.mute2,
                        fontSize = 12.sp,
                    )
                } else {
                    TvLazyColumn(
                        modifier = Modifier.fillMaxSize(),
                        contentPadding = PaddingValues(top = 8.dp, bottom = 24.dp),
                        verticalArrangement = Arrangement.spacedBy(10.dp),
                    ) {
                        // Only the first row gets the requester that the focus effect targets.
                        // "Suggested" compares URLs, so any row sharing the play row's URL is
                        // marked.
                        items(rows) { row ->
                            OfferCard(
                                service = row.service,
                                country = row.country,
                                noVpn = row.noVpn,
                                audioHits = row.audioHits,
                                subHits = row.subHits,
                                suggested = playRow?.url == row.url,
                                requester = if (rows.indexOf(row) == 0) firstOfferReq else null,
                            ) { onWatch(row.country, row.url, row.service) }
                        }
                    }
                }
            }
        }
    }
}

@Composable
internal fun OfferCard(
    service: String,
    country: String,
    noVpn: Boolean,
    audioHits: List<String>,
    subHits: List<String>,
    suggested: Boolean,
    requester: FocusRequester? = null,
    onClick: () -> Unit,
) {
    // Updated by onFocusChanged; the focused container is the accent colour, so text switches to
    // black tones to stay readable.
    var focused by remember { mutableStateOf(false) }
    // Text colors switch to dark tones while the card is focused.
    val fg        = if (focused) Color.Black       else V.ink
    val fgSub     = if (focused) Color(0xCC000000) else V.mute
    val fgAccent  = if (focused) Color.Black       else V.accent
    val fgAmber   = if (focused) Color(0xCC000000) else Color(0xFFE7C36B)
    // Both borders are set to none, so focus is shown only by the container colour change.
    Surface(
        onClick = onClick,
        modifier = Modifier.fillMaxWidth().height(64.dp)
            .then(if (requester != null) Modifier.focusRequester(requester) else Modifier)
            .onFocusChanged { focused = it.isFocused },
        colors = ClickableSurfaceDefaults.colors(
            containerColor = V.bg2,
            focusedContainerColor = V.accent,
        ),
        border = ClickableSurfaceDefaults.border(
            border = Border.None,
            focusedBorder = Border.None,
        ),
        shape = ClickableSurfaceDefaults.shape(RoundedCornerShape(14.dp)),
    ) {
        Row(
            modifier = Modifier.fillMaxSize().padding(horizontal = 18.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Column(modifier = Modifier.weight(1f)) {
                Text(service, color = fg, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
                Row {
                    Text("Region $country", color = fgSub, fontSize = 11.sp)
                    // Language codes are uppercased and comma-joined, for example "en", "fr"
                    // becomes "Audio EN,FR".
                    if (audioHits.isNotEmpty()) Text(" · Audio ${audioHits.joinToString(",") { it.uppercase() }}", color = fgAccent, fontSize = 11.sp, fontWeight = FontWeight.Medium)
                    if (subHits.isNotEmpty()) Text(" · Subs ${subHits.joinToString(",") { it.uppercase() }}", color = fgAmber, fontSize = 11.sp)
                }
            }
            if (suggested) Text("Suggested", color = fgAccent, fontSize = 12.sp, fontWeight = FontWeight.Bold)
        }
    }
}

/**
 * Lowercases the string, keeps only letters, digits and plain spaces, then trims and collapses
 * runs of spaces. For example, "Spider-Man: No Way Home" becomes "spiderman no way home". Tabs and
 * newlines are dropped, not turned into spaces.
 */
fun normalizeTitleKey(s: String): String =
    s.lowercase().filter { it.isLetterOrDigit() || it == ' ' }.trim().replace(Regex("\\s+"), " ")

/** Collapse every provider string (full name or short code) to a canonical key. */
fun serviceFamily(raw: String?): String? {
    // A null or blank input gives null. Otherwise the checks run top to bottom, so a name
    // containing two keys takes the earlier branch: "Amazon Prime Video" maps to "prime" and "Sky
    // Store" to "sky". Unrecognised names come back trimmed and lowercased, so each forms its own
    // family.
    val v = raw?.trim()?.lowercase() ?: return null
    if (v.isEmpty()) return null
    return when {
        "netflix" in v || v == "nfx" -> "netflix"
        "prime" in v || v == "amp" || v == "prv" || v == "pva" -> "prime"
        "disney" in v || v == "dnp" -> "disney"
        "apple" in v || v == "atp" -> "apple"
        "paramount" in v || v == "pmp" || v == "app" || v == "ppa" -> "paramount"
        "bbc" in v || "iplayer" in v || v == "bbc" -> "bbc"
        "itv" in v || v == "itv" -> "itv"
        "channel 4" in v || "all 4" in v || v == "all4" || v == "ch4" -> "channel4"
        "sky" in v || v == "snw" || v == "skg" -> "sky"
        "now" in v || v == "now" || v == "ntv" -> "now"
        "discovery" in v || v == "dnw" || v == "dpe" -> "discovery"
        "dazn" in v -> "dazn"
        "max" in v || "hbo" in v -> "max"
        else -> v
    }
}
