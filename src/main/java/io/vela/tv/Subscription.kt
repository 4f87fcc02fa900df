/*
 * A serializable subscription record; since every field has a default, a payload that lacks any of
 * them still decodes.
 */
package io.vela.tv

import kotlinx.serialization.Serializable

@Serializable
data class Subscription(
    val plan_id: String = "",
    val status: String = "",
    val renews_at: String? = null,
)
