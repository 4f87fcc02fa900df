/*
 * Shows the service toggle grid and reports each toggle as a new list. When add() returns false
 * the service was already selected, so it is removed instead.
 */
package io.vela.tv

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

// Settings apply handlers.

internal class SettingsServicesItem(
    private val userServices: List<String>,
    private val onServicesChange: (List<String>) -> Unit,
) {
@Composable
fun LazyItemScope.Item() {
      ToggleGrid(TV_SERVICE_OPTIONS, userServices.toSet()) { t ->
        val cur = userServices.toMutableSet(); if (!cur.add(t)) cur.remove(t); onServicesChange(cur.toList())
      }
}
}
