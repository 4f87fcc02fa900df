package io.vela.tv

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
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.ClickableSurfaceDefaults
import androidx.tv.material3.Surface
import androidx.tv.material3.Text
import coil.compose.AsyncImage

/** A focusable poster card. Focus scale and accent border come from
 *  tv-material's clickable Surface. */
@Composable
private fun PosterTile(hit: TitleHit, requester: FocusRequester? = null, onClick: () -> Unit) {
    var focused by remember { mutableStateOf(false) }
    // The requester is attached only when one is passed, so a caller can give initial focus to one
    // chosen tile.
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
            focusedBorder = androidx.tv.material3.Border(
                androidx.compose.foundation.BorderStroke(2.dp, V.accent),
                shape = RoundedCornerShape(10.dp),
            ),
        ),
        shape = ClickableSurfaceDefaults.shape(RoundedCornerShape(10.dp)),
    ) {
        Column {
            // The image box is 150 by 210 dp, a 5:7 frame. Crop fills it and trims the overflow,
            // so every poster image is the same height whatever the source aspect ratio.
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
                    // A single line keeps long titles from making one card taller than the rest.
                    Text(
                        hit.title,
                        color = V.ink,
                        fontSize = 13.sp,
                        fontWeight = FontWeight.SemiBold,
                        maxLines = 1,
                    )
                    // Only the first offer is shown. An empty offer list or a null service gives
                    // an empty string, so the whole line is dropped, country included.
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
