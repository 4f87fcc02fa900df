/*
 * Draws the search-grid cell at index in hits, giving its PosterTile the restoreFR requester only
 * when one is set and the hit's key (its id, or its title if the id is blank) equals restoreKey.
 */
package io.vela.tv

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.focus.FocusRequester

// Search results grid cell.

internal class SearchHitItem(
    private val hits: List<TitleHit>,
    private val restoreFR: FocusRequester?,
    private val restoreKey: String?,
    private val onOpenHit: (TitleHit) -> Unit,
) {
@Composable
fun LazyGridItemScope.Item(index: Int) {
      val hit = hits[index]; val k = hit.id.ifBlank { hit.title }
      PosterTile(hit, if (restoreFR != null && k == restoreKey) restoreFR else null) { onOpenHit(hit) }
}
}
