/*
 * Builds lazy-list item content for a history section: a heading, then a horizontal row with one
 * tile per history entry, in list order. Each tile's focus key is its title_id, or its title when
 * title_id is blank. Selecting a tile turns the entry into a TitleHit and hands it to onOpenHit.
 */
package io.vela.tv

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.foundation.lazy.list.TvLazyRow
import androidx.tv.material3.Text

// "Continue watching" item: a heading and a row of history tiles. The tile whose key matches
// restoreKey gets restoreFR so focus can return to it.
internal fun HomePanelHistoryRow(
    history: List<HistoryItem>,
    restoreKey: String?,
    restoreFR: FocusRequester,
    onOpenHit: (TitleHit) -> Unit,
): @Composable LazyItemScope.() -> Unit = {
    Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        Text("Continue watching", color = V.ink, fontSize = 28.sp, fontWeight = FontWeight.Bold)
        Spacer(Modifier.height(14.dp))
        TvLazyRow(
            contentPadding = PaddingValues(start = 24.dp, end = 64.dp, top = 12.dp, bottom = 12.dp),
            horizontalArrangement = Arrangement.spacedBy(16.dp),
        ) {
            // Tiles are built by index, so an empty history still shows the heading above an empty
            // row.
            items(history.size) { i ->
                val h = history[i]
                // Example: a blank title_id with title "Dune" gives the key "Dune". Tiles that do
                // not match get null, and a null restoreKey matches none.
                val fr = if ((h.title_id.ifBlank { h.title }) == restoreKey) restoreFR else null
                // The TitleHit keeps title_id as stored, even when it is blank, rather than the
                // fallback key.
                HistoryTile(h, fr) { onOpenHit(TitleHit(h.title_id, h.title, poster_url = h.poster_url, backdrop_url = h.backdrop_url, country = h.country)) }
            }
        }
    }
}
