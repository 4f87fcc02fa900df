/*
 * Serializable holder of four required strings; decoding fails if any field is missing.
 */
package io.vela.tv

import kotlinx.serialization.Serializable

@Serializable
data class PairStartResponse(
    val code: String,
    val expires_at: String,
    val qr_url: String,
    val app_link: String
)
