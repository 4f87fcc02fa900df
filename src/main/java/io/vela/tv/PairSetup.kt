package io.vela.tv

import android.content.Context
import android.util.Log
import androidx.compose.runtime.MutableState

// Post-sign-in session bootstrap: persists the session, loads the account,
// blocks non-premium accounts and registers this device.
suspend fun pairSetup(
    ctx: Context,
    jwt: String,
    email: String,
    tokenState: MutableState<String?>,
    meState: MutableState<MeResponse?>,
    screenState: MutableState<Screen>,
    vpnCountriesState: MutableState<List<WgCountry>>,
) {
    // The session is persisted before the premium check, so the non-premium path below must clear
    // it again.
    saveToken(ctx, jwt)
    saveEmail(ctx, email)
    tokenState.value = jwt

    // me + WG countries are independent, non-fatal loads; a failure of either
    // is swallowed.
    try { meState.value = Api.me(jwt) } catch (e: Throwable) { /* soft-fail */ }

    // Premium accounts get the WG country list; everyone else is blocked.
    if (meState.value.isPremium()) {
        try {
            vpnCountriesState.value = Api.wgCountries(jwt).countries
        } catch (e: Throwable) { /* soft-fail */ }
    } else {
        Log.w("VelaCast", "pair: not premium → blocked")
        // Clears only the persisted token; the email saved above is kept.
        saveToken(ctx, null)
        screenState.value = Screen.NotPremium
        return
    }

    // Register the device; null means the retries were exhausted.
    val reg = Api.registerWithRetry(jwt, deviceId(ctx), deviceLabel(), "tv")
    if (reg != null) {
        // Only the token length is logged, never the token itself.
        Log.i("VelaCast", "pair register ok tokenLen=${reg.token.length}")
        // A blank token, or one equal to jwt, keeps jwt as the active session.
        if (reg.token.isNotBlank() && reg.token != jwt) {
            saveToken(ctx, reg.token)
            tokenState.value = reg.token
        }
        screenState.value = Screen.Main
    } else {
        Log.w("VelaCast", "pair register exhausted retries → back to pair")
        // Clears persisted token, email and in-memory token, matching resetToPair except meState.
        saveToken(ctx, null); saveEmail(ctx, ""); tokenState.value = null
        screenState.value = Screen.Pair
    }
}
