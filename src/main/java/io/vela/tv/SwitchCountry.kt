package io.vela.tv

import android.content.Context
import androidx.compose.runtime.MutableState

// Switch the active exit country: persist FIRST, then, if signed in, a
// best-effort server sync that swallows any server-side throw.
suspend fun switchCountry(ctx: Context, cc: String, tokenState: MutableState<String?>) {
    // Saved locally whether or not signed in or the sync succeeds.
    saveCountry(ctx, cc)
    tokenState.value?.let { runCatching { Api.setWgCountry(it, cc) } }
}
