package io.vela.tv

import kotlinx.serialization.Serializable

// ---- API models ----
@Serializable data class SearchResponse(val hits: List<TitleHit> = emptyList())
