/*
 * Serializable pairing of a domain with one cookies string; a missing field decodes as empty.
 */
package io.vela.tv

import kotlinx.serialization.Serializable

@Serializable
data class CookieBlob(
    val domain: String = "",
    val cookies: String = "",
)
