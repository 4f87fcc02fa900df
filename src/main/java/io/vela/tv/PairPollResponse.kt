/*
 * Serializable holder of four optional strings; any field absent from the input decodes as null.
 */
package io.vela.tv

import kotlinx.serialization.Serializable

@Serializable
data class PairPollResponse(
    val token: String? = null,
    val customer_id: String? = null,
    val kind: String? = null,
    val status: String? = null
)
