package io.vela.tv

import androidx.compose.runtime.Composable
import androidx.compose.ui.focus.FocusRequester
import androidx.tv.foundation.lazy.list.TvLazyListItemScope

// Item content for a row of poster tiles; the tile whose key matches restoreKey gets restoreFR.
internal fun PosterItemContent(
    items: List<TitleHit>,
    restoreKey: String?,
    restoreFR: FocusRequester,
    onOpenHit: (TitleHit) -> Unit,
): @Composable TvLazyListItemScope.(Int) -> Unit = { i ->
    val hit = items[i]
    PosterTile(hit, if ((hit.id.ifBlank { hit.title }) == restoreKey) restoreFR else null) { onOpenHit(hit) }
}
