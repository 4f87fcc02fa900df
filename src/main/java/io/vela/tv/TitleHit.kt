package io.vela.tv

import kotlinx.serialization.Serializable

/**
 * A title result.
 */
@Serializable
data class TitleHit(
    val id: String = "",
    val title: String = "",
    val year: Int = 0,
    val poster_url: String = "",
    val backdrop_url: String = "",
    val description: String = "",
    val genres: List<String> = emptyList(),
    val offers: List<TitleOffer> = emptyList(),
    val country: String = "",
)
