// Stand-in for the TV foundation library's lazy lists, which no registry here serves: the members
// the app calls, handed on to Compose foundation's LazyRow and LazyColumn.
package androidx.tv.foundation.lazy.list

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

class TvLazyListItemScope internal constructor()

private val itemScope = TvLazyListItemScope()

class TvLazyListScope internal constructor(private val scope: LazyListScope) {
    fun items(count: Int, itemContent: @Composable TvLazyListItemScope.(index: Int) -> Unit) =
        scope.items(count) { itemScope.itemContent(it) }
}

fun <T> TvLazyListScope.items(items: List<T>, itemContent: @Composable TvLazyListItemScope.(item: T) -> Unit) =
    items(items.size) { itemContent(items[it]) }

/**
 * Everything is handed to LazyRow, so a focus move scrolls only far enough to bring the item into
 * view. The TV library's TvLazyRow instead keeps the focused item at its pivot offsets.
 */
@Composable
fun TvLazyRow(
    modifier: Modifier = Modifier,
    contentPadding: PaddingValues = PaddingValues(0.dp),
    horizontalArrangement: Arrangement.Horizontal = Arrangement.Start,
    content: TvLazyListScope.() -> Unit,
) = LazyRow(modifier, contentPadding = contentPadding, horizontalArrangement = horizontalArrangement) {
    TvLazyListScope(this).content()
}

@Composable
fun TvLazyColumn(
    modifier: Modifier = Modifier,
    contentPadding: PaddingValues = PaddingValues(0.dp),
    verticalArrangement: Arrangement.Vertical = Arrangement.Top,
    content: TvLazyListScope.() -> Unit,
) = LazyColumn(modifier, contentPadding = contentPadding, verticalArrangement = verticalArrangement) {
    TvLazyListScope(this).content()
}
