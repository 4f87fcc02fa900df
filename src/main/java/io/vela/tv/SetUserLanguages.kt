/*
 * Sends the language list with the current token; returns early when it is null and discards any
 * failure.
 */
package io.vela.tv

import androidx.compose.runtime.MutableState

internal suspend fun setUserLanguages(tokenState: MutableState<String?>, newLangs: List<String>) {
    val token = tokenState.value ?: return
    runCatching { Api.setUserLanguages(token, newLangs) }
}
