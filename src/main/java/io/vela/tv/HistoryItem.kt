/*
 * Serializable record of one history entry; every field is a plain string.
 */
package io.vela.tv

import kotlinx.serialization.Serializable

/**
 * Each field's default makes its key optional when decoding.
 */
@Serializable
data class HistoryItem(
    val title_id: String = "",
    val title: String = "",
    val poster_url: String = "",
    val backdrop_url: String = "",
    val service: String = "",
    val country: String = "",
    val started_at: String = "",
)
