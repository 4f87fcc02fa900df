/*
 * Signs out by erasing the saved token, clearing token and profile state, then showing the pairing
 * screen.
 */
package io.vela.tv

import android.content.Context
import androidx.compose.runtime.MutableState

internal suspend fun clearSession(ctx: Context, tokenState: MutableState<String?>, meState: MutableState<MeResponse?>, screenState: MutableState<Screen>) {
    saveToken(ctx, null)
    tokenState.value = null
    meState.value = null
    screenState.value = Screen.Pair
}
