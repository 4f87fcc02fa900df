/*
 * Closed set of navigation destinations, each a singleton state object.
 */
package io.vela.tv

// ---- tiny navigation ----
sealed interface Screen {
    data object Boot : Screen
    data object Pair : Screen
    data object Main : Screen
    data object NotPremium : Screen
}
