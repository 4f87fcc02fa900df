/*
 * Shows a bold heading, then one of three states picked from two lists: a loading line while
 * featured is empty, an empty-state line when featured has items but featuredMine has none, and
 * otherwise a horizontal TV row of poster tiles built only from featuredMine. Each tile gets the
 * shared restoreFR only if its key matches restoreKey, so focus can be sent back to that tile, and
 * a click passes the hit to onOpenHit.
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
import androidx.tv.foundation.lazy.list.items
import androidx.tv.material3.Text

// Home panel: "Trending on your services" header with a row of featured titles.

internal class HomePanelFeaturedRow(
    private val featured: List<TitleHit>,
    private val featuredMine: List<TitleHit>,
    private val restoreKey: String?,
    private val restoreFR: FocusRequester,
    private val onOpenHit: (TitleHit) -> Unit,
) {
@Composable
fun LazyItemScope.Item() {
    Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
      Text("Trending on your services", color = V.ink, fontSize = 28.sp, fontWeight = FontWeight.Bold)
      Spacer(Modifier.height(14.dp))
      if (featured.isEmpty()) {
        Text("Loading…", color = V.mute, fontSize = 14.sp)
      } else if (featuredMine.isEmpty()) {
        Text("Nothing trending on your services right now.", color = V.mute, fontSize = 14.sp)
      } else {
        TvLazyRow(contentPadding = PaddingValues(start = 24.dp, top = 12.dp, end = 64.dp, bottom = 12.dp),
                  horizontalArrangement = Arrangement.spacedBy(16.dp)) {
          items(featuredMine) { hit ->
            val k = hit.id.ifBlank { hit.title }
            // The key is the id, or the title when the id is blank (id "" and title "Dune" gives
            // "Dune"), and with a null restoreKey no tile matches.
            PosterTile(hit, if (k == restoreKey) restoreFR else null) { onOpenHit(hit) }
          }
        }
      }
    }
}
}
