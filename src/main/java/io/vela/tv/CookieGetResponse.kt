/*
 * Serializable wrapper around a CookieBlob list; decodes to an empty list when the field is
 * absent.
 */
package io.vela.tv

import kotlinx.serialization.Serializable

@Serializable
data class CookieGetResponse(val cookies: List<CookieBlob> = emptyList())
