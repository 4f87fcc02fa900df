package io.vela.tv

import kotlinx.serialization.Serializable

// No @EncodeDefault: Api's Json sets encodeDefaults, so empty-string defaults are still sent.
@Serializable
data class HistoryAddRequest(
    val title_id: String = "",
    val title: String,
    val poster_url: String = "",
    val backdrop_url: String = "",
    val service: String = "",
    val country: String = "",
)
