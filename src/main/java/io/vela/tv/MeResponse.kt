/*
 * Serializable customer record; omitted balance fields default to zero, an omitted subscription to
 * null.
 */
package io.vela.tv

import kotlinx.serialization.Serializable

@Serializable
data class MeResponse(
    val customer_id: String,
    val email: String,
    val balance_bytes: Long = 0,
    val balance_gb: Double = 0.0,
    val subscription: Subscription? = null
)
