package io.vela.tv

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Border
import androidx.tv.material3.ClickableSurfaceDefaults
import androidx.tv.material3.Surface
import androidx.tv.material3.Text
import coil.compose.AsyncImage

// A history tile: poster on top, title and optional service name below.
@Composable
private fun HistoryTile(
    h: HistoryItem,
    requester: FocusRequester? = null,
    onClick: () -> Unit,
) {
    var focused by remember { mutableStateOf(false) }
    // The focus requester is attached only when one is passed, so a caller can aim initial focus
    // at a single tile. On focus, Surface draws the 2 dp accent border and scales the tile to
    // 1.05.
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
            // The poster box is fixed at 150 by 210 dp (a 5:7 ratio), and Crop fills it
            // completely, so posters with other ratios lose their edges rather than leaving gaps.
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
                    // One line only, so long titles cannot push the service line down or grow the
                    // tile.
                    Text(
                        h.title,
                        color = V.ink,
                        fontSize = 13.sp,
                        fontWeight = FontWeight.SemiBold,
                        maxLines = 1,
                    )
                    // A blank service, including whitespace only, drops this line, making such
                    // tiles one line shorter.
                    if (h.service.isNotBlank()) {
                        Text(h.service, color = V.mute, fontSize = 11.sp, maxLines = 1)
                    }
                }
            }
        }
    }
}
