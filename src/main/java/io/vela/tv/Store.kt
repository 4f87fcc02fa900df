/*
 * Stores the auth token, email and country in one Preferences DataStore named "vela-tv". Each
 * loader reads a single snapshot with first(), and each saver writes through edit, which applies
 * its change as one transaction.
 */
package io.vela.tv

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import kotlinx.coroutines.flow.first

val Context.dataStore: DataStore<Preferences> by preferencesDataStore("vela-tv")

object Prefs {
    val TOKEN = stringPreferencesKey("token")
    val EMAIL = stringPreferencesKey("email")
    val COUNTRY = stringPreferencesKey("country")
}

suspend fun loadToken(ctx: Context): String? = ctx.dataStore.data.first()[Prefs.TOKEN]

suspend fun saveToken(ctx: Context, t: String?) {
    ctx.dataStore.edit {
        // A null token deletes the key, so a later loadToken returns null instead of an empty
        // string.
        if (t == null) it.remove(Prefs.TOKEN) else it[Prefs.TOKEN] = t
    }
}

suspend fun saveEmail(ctx: Context, e: String) {
    ctx.dataStore.edit { it[Prefs.EMAIL] = e }
}

/**
 * An unset country reads as "UK", but this default is never written back.
 */
suspend fun loadCountry(ctx: Context): String = ctx.dataStore.data.first()[Prefs.COUNTRY] ?: "UK"

suspend fun saveCountry(ctx: Context, c: String) {
    ctx.dataStore.edit { it[Prefs.COUNTRY] = c }
}
