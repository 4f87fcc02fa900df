package io.vela.tv

import kotlinx.serialization.Serializable

// Note: no @EncodeDefault — empty-string defaults are simply omitted as `""` defaults.
@Serializable
data class HistoryAddRequest(
    val title_id: String = "",
    val title: String,
    val poster_url: String = "",
    val backdrop_url: String = "",
    val service: String = "",
    val country: String = "",
)
