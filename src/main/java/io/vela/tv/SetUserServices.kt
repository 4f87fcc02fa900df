/*
 * Sends the service list with the current token, returning without a call when the token is null.
 */
package io.vela.tv

import androidx.compose.runtime.MutableState

internal suspend fun setUserServices(tokenState: MutableState<String?>, newList: List<String>) {
    val token = tokenState.value ?: return
    // Failures are ignored
    runCatching {
        Api.setUserServices(token, newList)
    }
}
