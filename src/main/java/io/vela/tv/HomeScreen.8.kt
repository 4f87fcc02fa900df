package io.vela.tv

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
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
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Border
import androidx.tv.material3.ClickableSurfaceDefaults
import androidx.tv.material3.Surface
import androidx.tv.material3.Text

/**
 * Holds no state of its own, so the chips change only when the caller passes back the updated
 * lists from the callbacks.
 */
@Composable
private fun SettingsPanel(
    userServices: List<String>,
    userLangs: List<String>,
    onServicesChange: (List<String>) -> Unit,
    onLanguagesChange: (List<String>) -> Unit,
) {
    // Each entry is its own item, so the 28dp gap also falls between a heading and its subhead.
    androidx.compose.foundation.lazy.LazyColumn(
        modifier = Modifier.fillMaxSize(),
        verticalArrangement = Arrangement.spacedBy(28.dp),
    ) {
        item { SettingsHeading("Streaming services") }
        item { SettingsSubhead("Shows up first in your catalog. Multi-select.") }
        item {
            ServicesSettings(
                userServices = userServices,
                onChange = onServicesChange,
            )
        }
        item { SettingsHeading("Languages") }
        item {
            LanguagesSettings(
                userLangs = userLangs,
                onChange = onLanguagesChange,
            )
        }
        item { SettingsSubhead("Audio + subtitle preference") }
    }
}

/**
 * Reusable chip-grid selector. 4 columns wide. Click reports the chip's key
 * to `onToggle`. Selected chips are accent-filled, unselected are bg2.
 */
@Composable
private fun ToggleGrid(
    options: List<Pair<String, String>>,
    selected: Set<String>,
    onToggle: (String) -> Unit,
) {
    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
        // Wrap into rows of 4 chips each.
        val rows = options.chunked(4)
        rows.forEach { row ->
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                // The pair order is (label, key): the first part is shown and the second is what
                // onToggle receives.
                row.forEach { (label, key) ->
                    val isSelected = key in selected
                    var focused by remember(key) { mutableStateOf(false) }
                    // The fixed 180dp width keeps the chips lined up in columns whatever the label
                    // length. A full row is 4 × 180 + 3 × 10 = 750dp wide.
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
