package io.vela.tv

import androidx.compose.runtime.MutableState

// Runs a search for the trimmed query; any failure yields an empty result list.

internal suspend fun searchTitles(searchQuery: MutableState<String>, token: String, country: String, userLangs: List<String>, searchHits: MutableState<List<TitleHit>>) {
        // A blank query returns early and leaves the previous hits in place.
        val q = searchQuery.value.trim(); if (q.isBlank()) return
        // Any failure from the search becomes an empty list, which clears earlier hits.
        val r = runCatching { Api.search(token, q, country, userLangs).hits }
        searchHits.value = r.getOrDefault(emptyList())
}
