/*
 * Shows the language toggle grid and reports each toggle as a new lowercased list.
 */
package io.vela.tv

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

internal class SettingsLanguagesItem(
    private val userLangs: List<String>,
    private val onLanguagesChange: (List<String>) -> Unit,
) {
@Composable
fun LazyItemScope.Item() {
      ToggleGrid(TV_LANG_OPTIONS, userLangs.map { it.lowercase() }.toSet()) { code ->
        val cur = userLangs.map { it.lowercase() }.toMutableList()
        // Toggled codes are checked against the lowercased list, so with ["EN","fr"] a toggle of
        // "en" gives ["fr"].
        if (cur.contains(code)) cur.remove(code) else cur.add(code)
        onLanguagesChange(cur)
      }
}
}
