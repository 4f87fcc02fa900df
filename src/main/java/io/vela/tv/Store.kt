package io.vela.tv

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.preferencesDataStore
import kotlinx.coroutines.flow.first

val Context.dataStore: DataStore<Preferences> by preferencesDataStore("vela-tv")

suspend fun Context.loadToken(): String? = dataStore.data.first()[Prefs.TOKEN]

suspend fun Context.saveToken(t: String?) {
    dataStore.edit {
        // Passing null deletes the key, so loadToken then returns null rather than a stored value.
        if (t == null) it.remove(Prefs.TOKEN) else it[Prefs.TOKEN] = t
    }
}

suspend fun Context.saveEmail(e: String) {
    dataStore.edit { it[Prefs.EMAIL] = e }
}

/**
 * Falls back to "UK" until a country has been saved.
 */
suspend fun Context.loadCountry(): String = dataStore.data.first()[Prefs.COUNTRY] ?: "UK"

suspend fun Context.saveCountry(c: String) {
    dataStore.edit { it[Prefs.COUNTRY] = c }
}
