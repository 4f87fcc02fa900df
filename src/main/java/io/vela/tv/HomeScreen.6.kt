package io.vela.tv

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Text
import kotlinx.coroutines.delay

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
    val focusReq = remember { FocusRequester() }
    val fm = LocalFocusManager.current
    // Move focus into the search field shortly after the panel appears.
    LaunchedEffect(Unit) {
        // The wait lets the text field compose and attach before the request. LaunchedEffect(Unit)
        // runs once each time the panel enters composition.
        delay(250)
        // requestFocus throws when the requester is not yet attached to a laid-out node.
        // runCatching drops that failure, and focus then stays where it was.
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
            // On the IME search action, focus is cleared before onSubmit runs, which dismisses the
            // on-screen keyboard.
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
            // The placeholder is stacked over the field in the same Box and is drawn only while
            // the query is empty.
            if (query.isEmpty()) {
                Text("Type a film or show…", color = V.mute2, fontSize = 18.sp)
            }
        }
        Spacer(Modifier.height(28.dp))
        // A blank query, including whitespace only, shows empty text rather than "No results.".
        // That message appears only when a non-blank query returned nothing.
        if (hits.isEmpty()) {
            Text(
                if (query.isBlank()) "" else "No results.",
                color = V.mute,
                fontSize = 14.sp,
            )
        } else {
            // Five fixed columns, so 12 hits fill rows of 5, 5 and 2.
            LazyVerticalGrid(
                columns = GridCells.Fixed(5),
                modifier = Modifier.fillMaxSize(),
                horizontalArrangement = Arrangement.spacedBy(16.dp),
                verticalArrangement = Arrangement.spacedBy(16.dp),
            ) {
                // Only the first tile gets hitRequester, so a caller can move focus to the start
                // of the grid. When hitRequester is null, no tile is targetable.
                items(hits.size) { index ->
                    Review(
                        hit = hits[index],
                        focusRequester = if (index == 0) hitRequester else null,
                        onOpen = onOpenHit,
                        selectedId = selectedId,
                    )
                }
            }
        }
    }
}
