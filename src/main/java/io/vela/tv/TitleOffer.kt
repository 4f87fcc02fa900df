/*
 * Holds one offer for a title; every field defaults to empty, so input missing a key still
 * decodes.
 */
package io.vela.tv

import kotlinx.serialization.Serializable

/**
 * Serialized keys are the property names as written, including their underscores.
 */
@Serializable
data class TitleOffer(
    val service: String = "",
    val service_short: String = "",
    val monetization_type: String = "",
    val presentation_type: String = "",
    val url: String = "",
    val audio_langs: List<String> = emptyList(),
    val subtitle_langs: List<String> = emptyList(),
)
