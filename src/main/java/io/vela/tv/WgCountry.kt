/*
 * Decodes one country entry; decoding throws if code or label is absent.
 */
package io.vela.tv

import kotlinx.serialization.Serializable

@Serializable
data class WgCountry(val code: String, val label: String)
