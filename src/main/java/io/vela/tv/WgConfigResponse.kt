/*
 * Decodes a config reply; with no defaults on any field, decoding throws if any of the six JSON
 * keys is absent.
 */
package io.vela.tv

import kotlinx.serialization.Serializable

@Serializable
data class WgConfigResponse(
    val conf: String,
    val public_key: String,
    val allowed_ip: String,
    val endpoint: String,
    val dns: String,
    val server_pubkey: String,
)
