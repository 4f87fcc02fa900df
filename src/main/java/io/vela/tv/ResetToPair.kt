package io.vela.tv

import android.content.Context
import androidx.compose.runtime.MutableState

// Logout / account-reset: wipes the persisted session + in-memory state and
// returns to the Pair screen. No server logout endpoint is called.
suspend fun resetToPair(
    ctx: Context,
    tokenState: MutableState<String?>,
    meState: MutableState<MeResponse?>,
    screenState: MutableState<Screen>,
) {
    // An empty email marks "no account", the same value the pairSetup failure path writes.
    saveToken(ctx, null); saveEmail(ctx, "")
    tokenState.value = null; meState.value = null
    screenState.value = Screen.Pair
}
