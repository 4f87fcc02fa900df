package io.vela.tv

import android.content.Context
import androidx.compose.runtime.MutableState

// NotPremium's button: fetches the account again with the held token, or the stored one when none
// is held. An active or trialing plan stores that token and goes to Main; anything else stays on
// NotPremium.
suspend fun recheckAccess(
    ctx: Context,
    tokenState: MutableState<String?>,
    meState: MutableState<MeResponse?>,
    screenState: MutableState<Screen>,
) {
    val t = tokenState.value ?: loadToken(ctx) ?: return
    meState.value = runCatching { Api.me(t) }.getOrNull() ?: return
    if (meState.value.isPremium()) {
        saveToken(ctx, t)
        tokenState.value = t
        screenState.value = Screen.Main
    }
}
