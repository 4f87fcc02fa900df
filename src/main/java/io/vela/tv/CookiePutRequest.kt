/*
 * Same shape as CookieGetResponse: a serializable CookieBlob list, empty by default.
 */
package io.vela.tv

import kotlinx.serialization.Serializable

@Serializable
data class CookiePutRequest(val cookies: List<CookieBlob> = emptyList())
